/*
 * Hosts the app's whole UI in one activity and switches screens by hand instead of using a
 * navigation library. GarviDexApp keeps the current Screen in Compose state, and each screen's
 * callbacks replace that value to move elsewhere. The settings, media and location objects are
 * created once per composition and passed to every screen that needs them. Two effects run over
 * this state: one closes folder screens when Pro is off, the other decides whether the What's New
 * sheet appears. The paywall dialog and that sheet are drawn on top of whichever screen is active.
 */
package com.garvidex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvidex.app.stores.AppAppearance
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.LocationManager
import com.garvidex.app.stores.MediaStore
import com.garvidex.app.ui.screens.CameraScreen
import com.garvidex.app.ui.screens.FolderEditScreen
import com.garvidex.app.ui.screens.FolderFilter
import com.garvidex.app.ui.screens.FolderListScreen
import com.garvidex.app.ui.screens.GalleryScreen
import com.garvidex.app.ui.screens.LegalScreen
import com.garvidex.app.ui.screens.MediaDetailScreen
import com.garvidex.app.ui.screens.ProPurchaseDialog
import com.garvidex.app.ui.screens.SettingsScreen
import com.garvidex.app.ui.screens.WhatsNewContent
import com.garvidex.app.ui.screens.WhatsNewSheet
import com.garvidex.app.ui.theme.GarviDexTheme

/** The launcher activity: the Pro store lives once per process, the UI is [GarviDexApp]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so AppConfig is started with the application context before
        // GarviDexApp first composes and reads it.
        AppConfig.start(applicationContext)
        setContent { GarviDexApp() }
    }
}

@Composable
fun GarviDexApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These objects share the composition's coroutine scope, which is cancelled when
    // GarviDexApp leaves composition.
    val settings = remember { AppSettings(context, scope) }
    val mediaStore = remember { MediaStore(context) }
    val location = remember { LocationManager(context, scope) }
    // The lifecycle-aware collection only follows the flow while the activity is at least started.
    // SYSTEM follows the device's dark mode, while LIGHT and DARK override it.
    val appearance by settings.appearance.collectAsStateWithLifecycle()
    val dark = when (appearance) {
        AppAppearance.SYSTEM -> isSystemInDarkTheme()
        AppAppearance.LIGHT -> false
        AppAppearance.DARK -> true
    }

    // Held with remember, so the screen survives recomposition but lives only as long as this
    // composition. The app starts on the gallery with its default folder filter.
    var screen by remember { mutableStateOf<Screen>(Screen.Gallery()) }
    var showWhatsNew by remember { mutableStateOf(false) }
    // This is read on each recomposition. The effect below restarts whenever a recomposition sees
    // a different value.
    val proActive = AppConfig.isProEdition

    // Pro abgelaufen/entzogen → Ordner-Bereiche schliessen.
    LaunchedEffect(proActive) {
        // Reads AppConfig again instead of the captured key, so the current value decides. For
        // example, Pro turning off while FolderEdit is open sends the user back to the unfiltered
        // gallery.
        if (!AppConfig.isProEdition && (screen is Screen.FolderList || screen is Screen.FolderEdit)) {
            screen = Screen.Gallery()
        }
    }
    // Nach einem App-Update einmalig die Neuerungen zeigen (ueber keinem Paywall-Wunsch).
    LaunchedEffect(Unit) {
        val seen = settings.loadedLastSeenWhatsNewVersion()
        // Any stored value other than the current marke counts as unseen, so after an update the
        // sheet opens once until it is dismissed.
        if (seen != WhatsNewContent.marke) showWhatsNew = true
    }

    GarviDexTheme(darkTheme = dark) {
        // Copying screen into s allows smart casts, since a delegated var cannot be smart-cast.
        // Lambdas below use s to read the arguments of the screen they were built for.
        when (val s = screen) {
            is Screen.Gallery -> GalleryScreen(
                mediaStore = mediaStore,
                onOpenCamera = { screen = Screen.Camera },
                onOpenSettings = { screen = Screen.Settings },
                onOpenDetail = { entry, ids -> screen = Screen.Detail(entry, ids) },
                onOpenFolders = { screen = Screen.FolderList },
                onAddFolder = {
                    location.requestOneShot()
                    screen = Screen.FolderEdit(null)
                },
                folderFilter = s.folderFilter,
                locationManager = location,
                settings = settings,
            )
            is Screen.Camera -> CameraScreen(
                locationManager = location,
                mediaStore = mediaStore,
                settings = settings,
                onBack = { screen = Screen.Gallery() },
                onCaptured = { screen = Screen.Gallery() },
            )
            is Screen.Settings -> SettingsScreen(
                settings = settings,
                mediaStore = mediaStore,
                onBack = { screen = Screen.Gallery() },
                onOpenLegal = { screen = Screen.Legal(it) },
                onShowWhatsNew = { showWhatsNew = true },
            )
            is Screen.Legal -> LegalScreen(
                document = s.document,
                onBack = { screen = Screen.Settings },
            )
            is Screen.FolderList -> FolderListScreen(
                mediaStore = mediaStore,
                onBack = { screen = Screen.Gallery() },
                onOpenFolder = { id ->
                    screen = Screen.Gallery(
                        folderFilter = if (id != null) FolderFilter.Folder(id) else FolderFilter.Unsorted,
                    )
                },
                onNewFolder = {
                    location.requestOneShot()
                    screen = Screen.FolderEdit(null)
                },
                onEditFolder = { f -> screen = Screen.FolderEdit(f) },
            )
            is Screen.FolderEdit -> FolderEditScreen(
                existing = s.existing,
                locationManager = location,
                onBack = {
                    screen = if (s.existing == null) Screen.Gallery() else Screen.FolderList
                },
                onSave = { folder ->
                    if (!AppConfig.isProEdition) {
                        // Re-Verifikation im Save-Pfad (Feature-Entzug zur Edit-Zeit).
                        AppConfig.requestedFeature = "Kunden-Ordner"
                        // The edited folder is dropped and the user returns to the gallery. While
                        // requestedFeature is non-null, the What's New sheet stays hidden.
                        screen = Screen.Gallery()
                    } else {
                        // A null existing folder means the screen was opened for creation, so only
                        // its fields are passed. An edit instead hands over the whole folder
                        // object to update.
                        if (s.existing == null) {
                            mediaStore.addFolder(folder.name, folder.address, folder.coordinate, folder.radiusMeters)
                        } else {
                            mediaStore.updateFolder(folder)
                        }
                        // After a save, both creation and editing land on the folder list, even
                        // though backing out of creation returns to the gallery.
                        screen = Screen.FolderList
                    }
                },
                onDelete = { f ->
                    mediaStore.deleteFolder(f.id)
                    screen = Screen.FolderList
                },
            )
            is Screen.Detail -> MediaDetailScreen(
                entryIds = s.ids,
                initialId = s.entry.id,
                mediaStore = mediaStore,
                settings = settings,
                onBack = { screen = Screen.Gallery() },
                onDeleted = { screen = Screen.Gallery() },
            )
        }

        // Paywall.
        ProPurchaseDialog()

        // Neuerungen nach einem App-Update.
        if (showWhatsNew && AppConfig.requestedFeature == null) {
            // On dismiss, the current marke is stored so the check at startup matches on the next
            // launch. Clearing showWhatsNew hides the sheet right away.
            WhatsNewSheet(onDismiss = {
                settings.setLastSeenWhatsNewVersion(WhatsNewContent.marke)
                showWhatsNew = false
            })
        }
    }
}
