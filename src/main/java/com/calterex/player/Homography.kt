package com.calterex.player

import kotlin.math.abs

/**
 * Pure 3x3 homography math.
 *
 * Matrices are 9-float **row-major** (the natural arithmetic DLT order); [glMatrix] transposes
 * for OpenGL's column-major convention.
 */
object Homography {

    /**
     * Solve the 3x3 projective homography mapping 4 source points [src] to 4 destination
     * points [dst]. Each arg is 8 floats, `[x,y, x,y, ...]`. Returns null on a degenerate
     * (singular) correspondence.
     */
    fun solve(src: FloatArray, dst: FloatArray): FloatArray? {
        // Both arrays must hold at least 8 floats; fewer throws an index error.
        val a = Array(8) { DoubleArray(8) }
        val b = DoubleArray(8)
        for (i in 0 until 4) {
            val x = src[i * 2].toDouble(); val y = src[i * 2 + 1].toDouble()
            val u = dst[i * 2].toDouble(); val v = dst[i * 2 + 1].toDouble()
            // Each correspondence gives two linear equations in h0..h7, with h8 fixed at 1 to
            // remove the scale freedom.
            a[i * 2] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y); b[i * 2] = u
            a[i * 2 + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y); b[i * 2 + 1] = v
        }
        val h = solve8(a, b) ?: return null
        // Fixing h8=1 means a mapping whose true h8 is zero cannot be produced.
        return floatArrayOf(h[0].toFloat(), h[1].toFloat(), h[2].toFloat(), h[3].toFloat(), h[4].toFloat(),
            h[5].toFloat(), h[6].toFloat(), h[7].toFloat(), 1f)
    }

    /** Invert a row-major 3x3; null if singular. */
    fun invert(m: FloatArray): FloatArray? {
        val a00 = m[0].toDouble(); val a01 = m[1].toDouble(); val a02 = m[2].toDouble()
        val a10 = m[3].toDouble(); val a11 = m[4].toDouble(); val a12 = m[5].toDouble()
        val a20 = m[6].toDouble(); val a21 = m[7].toDouble(); val a22 = m[8].toDouble()
        // Cofactors of the adjugate; the inverse is the adjugate divided by the determinant.
        val c00 = a11 * a22 - a12 * a21; val c01 = a02 * a21 - a01 * a22; val c02 = a01 * a12 - a02 * a11
        val c10 = a12 * a20 - a10 * a22; val c11 = a00 * a22 - a02 * a20; val c12 = a02 * a10 - a00 * a12
        val c20 = a10 * a21 - a11 * a20; val c21 = a01 * a20 - a00 * a21; val c22 = a00 * a11 - a01 * a10
        val det = a00 * c00 + a01 * c10 + a02 * c20
        // The cutoff is absolute, so a tiny-but-valid matrix is also rejected.
        if (abs(det) < 1e-10) return null
        val id = 1.0 / det
        return floatArrayOf((c00 * id).toFloat(), (c01 * id).toFloat(), (c02 * id).toFloat(),
            (c10 * id).toFloat(), (c11 * id).toFloat(), (c12 * id).toFloat(),
            (c20 * id).toFloat(), (c21 * id).toFloat(), (c22 * id).toFloat())
    }

    /** Transpose a row-major 3x3 into OpenGL's column-major float[9]. */
    fun glMatrix(rowMajor: FloatArray) = FloatArray(9).also {
        it[0] = rowMajor[0]; it[1] = rowMajor[3]; it[2] = rowMajor[6]
        it[3] = rowMajor[1]; it[4] = rowMajor[4]; it[5] = rowMajor[7]
        it[6] = rowMajor[2]; it[7] = rowMajor[5]; it[8] = rowMajor[8]
    }

    /**
     * The homography is defined up to scale; flip the sign of [h] (row-major) in place so the
     * summed homogeneous `w` over the 4 points in [uv] is non-negative.
     */
    fun orientPositive(h: FloatArray, uv: FloatArray): FloatArray {
        var sumW = 0f
        // Flipping every sign gives the same projective mapping, so only the sign of the summed w
        // is adjusted.
        for (i in 0 until 4) sumW += h[6] * uv[i * 2] + h[7] * uv[i * 2 + 1] + h[8]
        // Mutates the caller's array; the return value is that same array.
        if (sumW < 0f) for (i in h.indices) h[i] = -h[i]
        return h
    }

    /** Map a source point through a row-major 3x3; null if it projects to the horizon (w ≈ 0). */
    fun apply(h: FloatArray, x: Float, y: Float): Pair<Float, Float>? {
        val w = h[6] * x + h[7] * y + h[8]
        if (abs(w) < 1e-6f) return null
        return ((h[0] * x + h[1] * y + h[2]) / w) to ((h[3] * x + h[4] * y + h[5]) / w)
    }

    // ---- internals ----

    /** Gauss-Jordan solve of an 8x8 system with partial pivoting; null if singular. */
    private fun solve8(a: Array<DoubleArray>, bRhs: DoubleArray): DoubleArray? {
        val n = 8
        val m = Array(n) { r -> DoubleArray(n + 1) { c -> if (c < n) a[r][c] else bRhs[r] } }
        for (col in 0 until n) {
            var piv = col
            // Partial pivoting: the largest-magnitude entry in the column limits round-off growth.
            for (r in col + 1 until n) if (abs(m[r][col]) > abs(m[piv][col])) piv = r
            if (abs(m[piv][col]) < 1e-12) return null
            // Row swap via also: m[col] receives the old m[piv] while m[piv] gets the old m[col].
            m[col] = m[piv].also { m[piv] = m[col] }
            val div = m[col][col]
            for (c in col..n) m[col][c] /= div
            for (r in 0 until n) {
                // Rows already zero in this column need no elimination.
                if (r == col || m[r][col] == 0.0) continue
                val f = m[r][col]
                for (c in col..n) m[r][c] -= f * m[col][c]
            }
        }
        // After full reduction the left block is the identity, so the last column holds h0..h7.
        return DoubleArray(n) { m[it][n] }
    }
}
