package com.calterex.player

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Pure corner-geometry math for the controls quad.
 */
object Geometry {

    private data class Pt(val x: Float, val y: Float)

    /**
     * Derive an 8-float control quad [tlx,tly, trx,try, brx,bry, blx,bly] whose top edge sits at
     * 30% and bottom edge at 4.5% of the detected corner height (measured up from the bottom
     * corners), each edge inset horizontally by 4%. Returns null when fewer than 8 floats are
     * given or the resulting quad is too small.
     */
    fun controlQuad(corners: FloatArray): FloatArray? {
        // Only the first 8 floats are read; any extra entries are ignored.
        if (corners.size < 8) return null
        val tl = Pt(corners[0], corners[1])
        val tr = Pt(corners[2], corners[3])
        val br = Pt(corners[4], corners[5])
        val bl = Pt(corners[6], corners[7])
        val sTop = 0.3f
        val sBot = 0.045f
        val inset = 0.04f

        // Interpolates from each bottom corner up its side edge; with bl.y=1.0 and tl.y=0.0,
        // sTop=0.3 gives y=0.7.
        val lt = along(bl, tl, sTop); val rt = along(br, tr, sTop)
        val lb = along(bl, tl, sBot); val rb = along(br, tr, sBot)
        // Each end moves 4% toward the other, so an edge spanning x=0..1 becomes x=0.04..0.96.
        val (qtl, qtr) = hinset(lt, rt, inset); val (qbl, qbr) = hinset(lb, rb, inset)

        val width = (dist(qtl, qtr) + dist(qbl, qbr)) * 0.5f
        val height = (dist(qtl, qbl) + dist(qtr, qbr)) * 0.5f

        // Thresholds are in the same units as the input corners, averaged over opposite edges.
        if (width < 0.04f || height < 0.02f) return null   // degenerate / near-collapsed quad
        // Output keeps the input TL,TR,BR,BL order.
        return floatArrayOf(qtl.x, qtl.y, qtr.x, qtr.y, qbr.x, qbr.y, qbl.x, qbl.y)
    }

    /** Shoelace area of a 4-corner quad (standard TL,TR,BR,BL order). */
    fun area(c: FloatArray): Float {
        var s = 0f
        for (i in 0 until 4) {
            val (x1, y1) = c[i * 2] to c[i * 2 + 1]
            val (x2, y2) = c[((i + 1) % 4) * 2] to c[((i + 1) % 4) * 2 + 1]
            s += x1 * y2 - x2 * y1
        }
        return abs(s) * 0.5f
    }

    // Linear interpolation from a towards b by fraction s.
    private fun along(a: Pt, b: Pt, s: Float) =
        Pt(a.x * (1f - s) + b.x * s, a.y * (1f - s) + b.y * s)

    // Pull both ends of the segment a-b towards each other by fraction inset.
    private fun hinset(a: Pt, b: Pt, inset: Float): Pair<Pt, Pt> =
        Pt(a.x * (1f - inset) + b.x * inset, a.y * (1f - inset) + b.y * inset) to
                Pt(b.x * (1f - inset) + a.x * inset, b.y * (1f - inset) + a.y * inset)

    private fun dist(a: Pt, b: Pt): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return sqrt(dx * dx + dy * dy)
    }
}
