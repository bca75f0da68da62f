package com.garvidex.app.legal

/** Ein klar getrennter Abschnitt eines rechtlichen Dokuments (Überschrift + Text). */
data class LegalSection(
    val heading: String,
    val body: String,
)
