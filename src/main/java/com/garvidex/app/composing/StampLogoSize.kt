package com.garvidex.app.composing

/**
 * How big the logo sits in the stamp's right edge. [heightFactor] is the logo's height as a
 * fraction of the bar height.
 */
enum class StampLogoSize(val label: String, val heightFactor: Float) {
    /**
     * All three factors lie inside StampMetrics' 0.2–0.85 clamp.
     */
    KLEIN("Klein", 0.46f),
    MITTEL("Mittel", 0.65f),
    GROSS("Groß", 0.84f),
}
