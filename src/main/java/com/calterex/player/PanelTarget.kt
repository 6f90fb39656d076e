/*
 * Names the four panel regions a press can target, matching PanelHit's cases but without the bar
 * fraction.
 */
package com.calterex.player

enum class PanelTarget { NONE, TOGGLE, CORNERS, BAR }
