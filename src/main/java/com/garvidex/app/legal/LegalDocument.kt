package com.garvidex.app.legal

/** Formatierte rechtliche Dokumente, die in der App angezeigt werden. */
data class LegalDocument(
    val title: String,
    val navTitle: String,
    val intro: String?,
    val sections: List<LegalSection>,
    val lastUpdated: String,
)
