/*
 * Lists the paid features with a title, a German description and an icon for each. forTrigger
 * turns a trigger string into one of them, or null when nothing matches.
 */
package com.garvidex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

enum class ProFeature(
    val title: String,
    val description: String,
    val icon: ImageVector,
) {
    Video(
        title = "Video mit GPS-Stempel",
        description = "Ort, Adresse und Zeit werden direkt ins Video eingebrannt.",
        icon = Icons.Rounded.Videocam,
    ),
    Logo(
        title = "Eigenes Firmenlogo",
        description = "Dein Firmenlogo erscheint im Stempel deiner Fotos und Videos.",
        icon = Icons.Rounded.Image,
    ),
    Folders(
        title = "Kunden-Ordner",
        description = "Neue Aufnahmen werden anhand ihres Standorts dem passenden Kunden zugeordnet.",
        icon = Icons.Rounded.Folder,
    ),
    Export(
        title = "GPS-Daten als CSV",
        description = "Exportiere die GPS-Daten deiner Aufnahmen als Tabelle.",
        icon = Icons.Rounded.TableChart,
    ),
    Template(
        title = "Stempel-Vorlagen",
        description = "Wähle zwischen Standard, Kompakt und Nur Koordinaten.",
        icon = Icons.Rounded.GridView,
    ),
    Import(
        title = "Fotos nachträglich stempeln",
        description = "Importiere vorhandene Fotos und ergänze ihren GPS-Stempel.",
        icon = Icons.Rounded.AddPhotoAlternate,
    );

    companion object {
        /**
         * "Video" is matched by its own branch because the Video title is longer; any other
         * trigger must equal a title exactly. For example, "Kunden-Ordner" gives Folders, but
         * "Logo" gives null because that title is "Eigenes Firmenlogo".
         */
        fun forTrigger(trigger: String): ProFeature? = when (trigger) {
            "Video" -> Video
            else -> entries.firstOrNull { it.title == trigger }
        }
    }
}
