/*
 * Checks Homography on one unit-square-to-quad pair: solve hits each target, invert maps back,
 * orientPositive flips a negated matrix in place, and apply gives null where its divisor is zero.
 */
package com.calterex.player

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HomographyTest {

    private val src = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
    /**
     * A skewed quad with no two sides parallel, so the solved matrix has to be fully projective.
     */
    private val dst = floatArrayOf(0.2f, 0.1f, 0.8f, 0.15f, 1f, 0.9f, 0f, 0.8f)

    private fun assertMaps(h: FloatArray, x: Float, y: Float, u: Float, v: Float) {
        // apply returns null at the horizon, so a null here fails the test.
        val p = Homography.apply(h, x, y)!!
        assertEquals(u, p.first, 1e-4f)
        assertEquals(v, p.second, 1e-4f)
    }

    @Test
    fun solveMapsEachPointOntoItsTarget() {
        val h = Homography.solve(src, dst)!!
        for (i in 0 until 4) assertMaps(h, src[i * 2], src[i * 2 + 1], dst[i * 2], dst[i * 2 + 1])
    }

    @Test
    fun solveOfADegenerateCorrespondenceIsNull() {
        assertNull(Homography.solve(floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f), dst))
    }

    @Test
    fun invertUndoesTheSolvedMatrix() {
        val inverse = Homography.invert(Homography.solve(src, dst)!!)!!
        for (i in 0 until 4) assertMaps(inverse, dst[i * 2], dst[i * 2 + 1], src[i * 2], src[i * 2 + 1])
    }

    @Test
    fun orientPositiveFlipsANegativeMatrixInPlace() {
        val h = Homography.solve(src, dst)!!
        val negated = FloatArray(9) { -h[it] }
        // Identity check: the same array must come back, not a copy.
        assertTrue(Homography.orientPositive(negated, src) === negated)
        // Zero tolerance works because negating a float twice is exact.
        assertArrayEquals(h, negated, 0f)
    }

    @Test
    fun applyAtTheHorizonIsNull() {
        val h = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 1f, 0f, 0f)
        assertNull(Homography.apply(h, 0f, 0.5f))
    }
}
