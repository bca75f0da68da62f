/*
 * Holds the fixed German text for the what's-new screen: a version label, a title and one of two
 * entry lists. Each entry pairs a Material icon with a heading and a detail line. Only entries
 * depends on state outside this object, through AppConfig.isProEdition. Version, marke and title
 * return constant literals from their getters, so reading them has no side effects and never
 * changes between calls.
 */
package com.garvidex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.WorkspacePremium

import com.garvidex.app.AppConfig

object WhatsNewContent {
    /**
     * Basic edition list of four entries; the location search entry also appears in the pro list.
     */
    private val basicEntries: List<WhatsNewEntry> = listOf(
        WhatsNewEntry(Icons.Default.Search, "Foto-Suche nach Ort", "Ort oder Adresse in die Suchleiste über der Galerie eingeben – passende Aufnahmen erscheinen sofort."),
        WhatsNewEntry(Icons.Default.Share, "Mehrfachauswahl", "Mehrere Aufnahmen auswählen und gemeinsam teilen oder löschen."),
        WhatsNewEntry(Icons.Default.Brightness6, "Erscheinungsbild", "Hell, Dunkel oder System-Standard in den Einstellungen wählen."),
        WhatsNewEntry(Icons.AutoMirrored.Filled.FormatAlignLeft, "Detailansicht", "Auf eine Aufnahme tippen öffnet sie in voller Größe – mit Mailen, Teilen, In-Galerie-Sichern und Löschen."),
    )

    /**
     * Pro edition list of seven entries. It is a separate list, so basic items such as
     * multi-select, appearance and detail view do not appear here, and its search entry has
     * shorter text.
     */
    private val proEntries: List<WhatsNewEntry> = listOf(
        WhatsNewEntry(Icons.Default.Videocam, "Video mit GPS-Stempel", "Videos aufnehmen – Ort, Adresse und Zeit werden fest ins Video eingebrannt."),
        WhatsNewEntry(Icons.Default.WorkspacePremium, "Eigenes Firmenlogo", "Logo in den Einstellungen wählen – es wird in Klein, Mittel oder Groß mit in den Stempel eingebrannt (Foto und Video)."),
        WhatsNewEntry(Icons.Default.GridView, "Stempel-Vorlagen", "Standard, Kompakt oder Nur Koordinaten – der Stempel zeigt genau das, was du brauchst."),
        WhatsNewEntry(Icons.Default.AddAPhoto, "Fotos nachträglich stempeln", "Vorhandene Fotos importieren – der Ort kommt aus den GPS-Daten des Fotos."),
        WhatsNewEntry(Icons.Default.Folder, "Kunden-Ordner mit Orts-Automatik", "Kunde, Adresse und Radius anlegen – neue Aufnahmen sortieren sich automatisch in den richtigen Ordner."),
        WhatsNewEntry(Icons.Default.Description, "PDF-Report & CSV-Export", "Ausgewählte Aufnahmen als PDF-Dokumentation teilen oder alle GPS-Daten als CSV exportieren."),
        WhatsNewEntry(Icons.Default.Search, "Foto-Suche nach Ort", "Aufnahmen über die Suchleiste nach Ort oder Adresse finden."),
    )

    /**
     * Returns the same literal as marke; editing one leaves the other unchanged.
     */
    val version: String
        get() {
            return "1.2.0"
        }

    val marke: String
        get() {
            return "1.2.0"
        }

    /**
     * Screen heading, in German like the entries.
     */
    val title: String
        get() {
            return "Was ist neu"
        }

    /**
     * Evaluated on every read, so the list follows AppConfig.isProEdition at that moment.
     */
    val entries: List<WhatsNewEntry>
        get() {
            return if (AppConfig.isProEdition) proEntries else basicEntries
        }
}
