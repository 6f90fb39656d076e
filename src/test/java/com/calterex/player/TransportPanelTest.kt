/*
 * Maps panel pixels onto TRAPEZOID through panelPoint and checks what TransportPanel.hit and
 * seekFraction read there.
 */
package com.calterex.player

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransportPanelTest {

    private val panel = TransportPanel()

    private fun hitAt(px: Float, py: Float): PanelHit =
        panelPoint(px, py).let { (x, y) -> panel.hit(x, y, TRAPEZOID) }

    @Test
    fun hitFindsEachPieceThroughTheQuad() {
        assertEquals(PanelHit.Toggle, hitAt(537.6f, 108.8f))
        assertEquals(PanelHit.Corners, hitAt(742.4f, 108.8f))
        val bar = hitAt(428.8f, 240f) as PanelHit.Bar
        // Pixel 428.8 on the bar reads a quarter of the way along.
        assertEquals(0.25f, bar.fraction, 1e-3f)
        assertEquals(PanelHit.None, hitAt(100f, 40f))
    }

    @Test
    fun seekFractionClampsToTheBar() {
        val (leftX, leftY) = panelPoint(10f, 240f)
        val (rightX, rightY) = panelPoint(1270f, 240f)
        // Pixels 10 and 1270 lie past the bar's ends, so the fractions clamp exactly to 0 and 1.
        assertEquals(0f, panel.seekFraction(leftX, leftY, TRAPEZOID)!!, 0f)
        assertEquals(1f, panel.seekFraction(rightX, rightY, TRAPEZOID)!!, 0f)
    }
}
