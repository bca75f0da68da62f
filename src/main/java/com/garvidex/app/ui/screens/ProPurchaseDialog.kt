/*
 * Builds the Compose UI for buying a one-time unlock: a card and locked rows that open the
 * purchase sheet, and the sheet itself. The three composables never call each other. They share
 * AppConfig.requestedFeature, which ProCard and LockedProRow set and ProPurchaseDialog reads, so
 * wherever the dialog is composed it appears after a tap and goes away once the value is cleared.
 * The sheet reads price, busy, configured, message and unlocked from AppConfig.proStore and drives
 * it through refresh and buy. Private helpers supply the tints and find the hosting Activity that
 * buy is given.
 */
package com.garvidex.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garvidex.app.AppConfig
import com.garvidex.app.ui.theme.AccentDark
import com.garvidex.app.ui.theme.AccentLight

/**
 * The purchase sheet, shown while [AppConfig.requestedFeature] is set; the
 * requested feature leads the list of everything the purchase unlocks.
 */
@Composable
fun ProPurchaseDialog() {
    // A null request renders nothing, so clearing requestedFeature is the only thing needed to
    // take the whole dialog out of composition.
    val feature = AppConfig.requestedFeature ?: return

    val store = AppConfig.proStore
    // Null when no Activity is found up the wrapper chain, which keeps the buy button disabled.
    val activity = LocalContext.current.activity()
    // Remembered so the same lambda instance is handed to both the Dialog and the close button on
    // every recomposition. Setting null makes the early return above fire on the next pass.
    val dismiss = remember { { AppConfig.requestedFeature = null } }

    // Keyed on the requested feature, so the store is refreshed once per opening and again only if
    // a different feature is requested while the sheet is shown.
    LaunchedEffect(feature) { store.refresh() }
    // Restarts whenever unlocked changes and closes the sheet once it is true. If the store
    // already reports unlocked on first composition, the sheet closes at once.
    LaunchedEffect(store.unlocked) { if (store.unlocked) dismiss() }

    // The tapped feature leads the list, the rest stay below.
    val ordered = remember(feature) {
        // If no entry equals the returned value, every entry ranks 1. Because sortedBy is stable,
        // the list then keeps the declared order of ProFeature.entries.
        val tapped = ProFeature.forTrigger(feature)
        ProFeature.entries.sortedBy { if (it == tapped) 0 else 1 }
    }

    // Full-screen dialog that applies its own safeDrawingPadding().
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(Modifier.fillMaxSize()) {
            // Needed because decorFitsSystemWindows = false lets the window draw under the system
            // bars. Without it, the close button could sit beneath the status bar.
            Column(Modifier.safeDrawingPadding()) {
                // Sits outside the scrolling column, so the close button and title stay fixed
                // while the content scrolls.
                Box(Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                    IconButton(dismiss, Modifier.align(Alignment.CenterStart)) {
                        Icon(Icons.Rounded.Close, contentDescription = "Schließen")
                    }
                    Text(
                        "GeoShot Pro",
                        Modifier.align(Alignment.Center),
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Column(
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Rounded.WorkspacePremium,
                            contentDescription = null,
                            Modifier.size(46.dp),
                            tint = gold,
                        )
                        Text("Alles freischalten", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "Einmal kaufen, dauerhaft behalten. Kein Abo, keine Folgekosten.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            fontSize = 15.sp,
                        )
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Inside the loop, feature is the list entry and shadows the requested
                        // feature string of the outer scope.
                        for (feature in ordered) {
                            Row(Modifier.fillMaxWidth()) {
                                Box(Modifier.width(30.dp)) {
                                    Icon(
                                        feature.icon,
                                        contentDescription = null,
                                        Modifier.size(20.dp),
                                        tint = accent,
                                    )
                                }
                                Column {
                                    Text(
                                        feature.title,
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(
                                        feature.description,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 15.sp,
                                    )
                                }
                            }
                        }
                    }

                    // Error text appears only while the store holds a non-null message.
                    store.message?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                            fontSize = 13.sp,
                        )
                    }

                    // Read once into a local so the enabled check and the label test the same
                    // value within this composition.
                    val price = store.price
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The button is enabled only when the store is configured, a price is
                        // known, an Activity exists and nothing is in progress. The let in onClick
                        // repeats the null check on activity before passing it to buy.
                        Button(
                            onClick = { activity?.let { store.buy(it) } },
                            Modifier.fillMaxWidth().heightIn(min = 50.dp),
                            enabled = store.configured && price != null && activity != null && !store.busy,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = accent),
                        ) {
                            // While busy, a spinner replaces the label, and both buttons are
                            // disabled.
                            if (store.busy) {
                                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            } else {
                                // The label falls back to the unavailable text when the store is
                                // unconfigured or has no price yet. For example, configured with
                                // price null shows that text.
                                Text(
                                    if (store.configured && price != null)
                                        "Für $price freischalten"
                                    else
                                        "Nicht verfügbar",
                                )
                            }
                        }
                        // Passes true to refresh, unlike the plain refresh launched when the sheet
                        // opens.
                        TextButton(
                            onClick = { store.refresh(true) },
                            enabled = !store.busy,
                        ) { Text("Kauf wiederherstellen") }
                    }

                    Text(
                        "Der Kauf gilt für dein Google-Konto und lässt sich auf allen deinen Geräten wiederherstellen.\n" +
                            "Die Abrechnung läuft über Google Play.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * Entry point to the purchase sheet; shows the unlocked status once bought.
 */
@Composable
fun ProCard() {
    // Read during composition, so the card switches between the offer and the unlocked status when
    // this value changes.
    val unlocked = AppConfig.isProEdition

    Surface(
        Modifier.fillMaxWidth().padding(16.dp),
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 1.dp,
    ) {
        // Once unlocked, clicking is disabled, so the card becomes a static status row. Before
        // that, it requests the sheet with ProDemo rather than a feature title.
        Row(
            Modifier
                .clickable(enabled = !unlocked) { AppConfig.requestedFeature = ProDemo }
                .heightIn(min = 48.dp)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                if (unlocked) Icons.Rounded.Verified else Icons.Rounded.WorkspacePremium,
                contentDescription = null,
                tint = gold,
            )
            // Weight 1f lets the text take the remaining width and pushes the chevron to the end
            // of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    if (unlocked) "GeoShot Pro ist freigeschaltet" else "GeoShot Pro freischalten",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The subtitle and chevron appear only while locked, so the unlocked card is a
                // single line with the verified icon.
                if (!unlocked) {
                    Text(
                        "Video, eigenes Logo, Kunden-Ordner, Stempel-Vorlagen, Foto-Import und CSV. Einmaliger Kauf.",
                        fontSize = 12.sp,
                    )
                }
            }
            if (!unlocked) {
                Icon(Icons.Rounded.ChevronRight, contentDescription = null)
            }
        }
    }
}

/**
 * A paid feature, shown greyed out with a padlock; tapping it opens the
 * purchase sheet for that feature.
 */
@Composable
fun LockedProRow(header: String, feature: ProFeature) {
    // A single muted colour is used for the header, icon, text and lock, so the whole row reads as
    // disabled.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(
            header,
            Modifier.padding(start = 16.dp, bottom = 6.dp),
            color = muted,
            fontSize = 13.sp,
        )
        Surface(shape = RoundedCornerShape(12.dp), tonalElevation = 1.dp) {
            // The clickable comes before heightIn and padding, so the whole padded area of at
            // least 48 dp responds to taps.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { AppConfig.requestedFeature = feature.title }
                    .heightIn(min = 48.dp)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(feature.icon, contentDescription = null, tint = muted)
                Text(feature.description, Modifier.weight(1f), color = muted, fontSize = 15.sp)
                // Unlike the decorative icons, the padlock has a content description, so
                // accessibility services announce the row as locked.
                Icon(
                    Icons.Rounded.Lock,
                    contentDescription = "Gesperrt",
                    Modifier.size(12.dp),
                    tint = muted,
                )
            }
        }
    }
}

/**
 * The request value used by ProCard, which has no single feature to name.
 */
private const val ProDemo = "GeoShot Pro"

/** Gold tint for the Pro icons. */
private val gold = Color(0xFFD9AD36)

/** A blue picked by the surface's luminance, for dark and light surfaces. */
private val accent: Color
    /**
     * Surfaces with luminance below 0.5 count as dark and get the first blue, and lighter ones get
     * the second. Being a composable getter, it re-reads the theme wherever it is used.
     */
    @Composable get() = if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) {
        AccentDark
    } else {
        AccentLight
    }

/**
 * Compose's LocalContext may be a wrapper around the Activity rather than the Activity itself, so
 * the chain of base contexts is unwrapped until one is found.
 */
private fun Context.activity(): Activity? {
    var context = this
    // Activity is itself a ContextWrapper, so the Activity check must happen inside the loop
    // before descending to baseContext.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    // Reached when the chain ends at a context that is not a ContextWrapper without passing an
    // Activity.
    return null
}
