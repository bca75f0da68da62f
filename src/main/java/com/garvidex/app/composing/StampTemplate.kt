package com.garvidex.app.composing

/**
 * Stamp templates; labels are the German UI strings.
 * The template decides which lines are stamped —
 * see `StampFormatter.lines`.
 */
enum class StampTemplate(val label: String) {
    /**
     * Declaration order sets ordinal and the order of entries.
     */
    STANDARD("Standard"),
    KOMPAKT("Kompakt"),
    KOORDINATEN("Nur Koordinaten"),
    ;
}
