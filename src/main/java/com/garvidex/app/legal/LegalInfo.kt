package com.garvidex.app.legal

/**
 * Hinterlegte Angaben zum Anbieter für Datenschutz, Nutzungsbedingungen und Impressum.
 */
object LegalInfo {
    const val operatorName = "Max Mustermann"

    // Anschrift des Anbieters (§ 5 DDG).
    const val street: String = "Musterstraße 1"
    /**
     * addressIsPlaceholder checks only street and postalCity for '['. Brackets in operatorName or
     * country do not count.
     */
    const val postalCity: String = "12345 Musterstadt"
    const val country: String = "Deutschland"

    const val email = "kontakt@anbieter.example"
    /**
     * Shown as lastUpdated in all three documents.
     */
    const val lastUpdated = "6. September 2026"

    /** App-Name, wie er in den Texten erscheint. */
    val appName: String get() = "GeoShot"

    /** Anbieter-Anschrift als Mehrzeilen-Block (für Datenschutz & Impressum). */
    val addressBlock: String
        get() = listOf(operatorName, street, postalCity, country).joinToString("\n")

    // Eckige Klammern in der Anschrift kennzeichnen noch nicht ausgefüllte Platzhalter.
    val addressIsPlaceholder: Boolean
        get() = street.contains("[") || postalCity.contains("[")
}
