package com.calterex.player

/**
 * Which piece of the controls panel a press landed on — the bar, the corners, the toggle, or
 * empty space.
 */
sealed class PanelHit {
    data object Toggle : PanelHit()
    data object Corners : PanelHit()
    /**
     * Only this case carries data: where along the bar the press fell.
     */
    data class Bar(val fraction: Float) : PanelHit()   // fraction along the bar
    data object None : PanelHit()
}
