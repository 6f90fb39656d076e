/*
 * Checks Geometry against fixed numbers: where the control quad is placed, its null cases, and a
 * trapezoid's area.
 */
package com.calterex.player

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GeometryTest {

    private val square = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)

    @Test
    fun controlQuadSitsInTheBottomOfTheCornersInsetAtTheSides() {
        // In the unit square the panel spans x 0.04 to 0.96 and y 0.7 to 0.955.
        val expected = floatArrayOf(0.04f, 0.7f, 0.96f, 0.7f, 0.96f, 0.955f, 0.04f, 0.955f)
        assertArrayEquals(expected, Geometry.controlQuad(square), 1e-5f)
    }

    @Test
    fun controlQuadRejectsShortInputAndACollapsedQuad() {
        assertNull(Geometry.controlQuad(floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f)))
        assertNull(Geometry.controlQuad(floatArrayOf(0.5f, 0.5f, 0.51f, 0.5f, 0.51f, 0.51f, 0.5f, 0.51f)))
    }

    @Test
    fun areaOfATrapezoid() {
        val trapezoid = floatArrayOf(0.2f, 0.1f, 0.8f, 0.1f, 1f, 0.9f, 0f, 0.9f)
        // The parallel sides are 0.6 and 1.0 and the height is 0.8, so the area is (0.6 + 1) / 2 ×
        // 0.8 = 0.64.
        assertEquals(0.64f, Geometry.area(trapezoid), 1e-5f)
    }
}
