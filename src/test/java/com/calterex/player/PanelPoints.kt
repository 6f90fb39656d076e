package com.calterex.player

/** Corners of a trapezoid seen at an angle, in normalized screen space (TL, TR, BR, BL). */
val TRAPEZOID = floatArrayOf(0.2f, 0.1f, 0.8f, 0.1f, 1f, 0.9f, 0f, 0.9f)

/** Where the panel pixel (px, py) lies in normalized screen space, for the given corners. */
fun panelPoint(px: Float, py: Float, corners: FloatArray = TRAPEZOID): Pair<Float, Float> {
    val rect = floatArrayOf(0f, 0f, 1280f, 0f, 1280f, 320f, 0f, 320f)
    val toScreen = Homography.solve(rect, Geometry.controlQuad(corners)!!)!!
    return Homography.apply(toScreen, px, py)!!
}
