/*
 * Builds the camera screen: a CameraX preview bound to the activity's lifecycle with Preview and
 * ImageCapture (plus VideoCapture in the Pro edition), the current address above it and a
 * Foto / Video switch with the shutter below. Location updates run while the screen is shown.
 * A photo is only taken with a fresh fix; it is turned upright and handed to savePhotoCapture. A
 * Pro video is recorded into the cache, then stamped and stored by recordAndSaveVideo. Without
 * the camera permission, or when no camera can be bound, the screen says so instead of a preview.
 */
package com.garvidex.app.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvidex.app.AppConfig
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.LocationManager
import com.garvidex.app.stores.MediaStore
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Kamera: Live-Vorschau mit Adresse, Foto/Video-Umschalter und Auslöser. Fotos und (Pro) Videos
 * bekommen den GPS-Stempel und landen in der Galerie; danach ruft die Ansicht [onCaptured].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraScreen(
    locationManager: LocationManager,
    mediaStore: MediaStore,
    settings: AppSettings,
    onBack: () -> Unit,
    onCaptured: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val showMessage: (String) -> Unit = { text -> scope.launch { snackbar.showSnackbar(text) } }

    val useFrontCamera by settings.useFrontCamera.collectAsStateWithLifecycle()
    val showGrid by settings.showGrid.collectAsStateWithLifecycle()
    val videoQuality by settings.videoQuality.collectAsStateWithLifecycle()
    // Collected so the address line recomposes once the geocoder answers; the text itself comes
    // from currentAddressOneLine, which shows a waiting text while no address is known.
    val place by locationManager.place.collectAsStateWithLifecycle()
    val address = remember(place) { locationManager.currentAddressOneLine }
    val isPro = AppConfig.isProEdition

    var hasCameraPermission by remember { mutableStateOf(context.isGranted(Manifest.permission.CAMERA)) }
    var hasLocationPermission by remember { mutableStateOf(locationManager.hasPermission()) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Re-read from the system rather than the result map, which only lists what was asked.
        hasCameraPermission = context.isGranted(Manifest.permission.CAMERA)
        hasLocationPermission = locationManager.hasPermission()
    }
    // Camera and both location permissions are asked for on entering; audio only once video is
    // chosen (Pro), because only a recording needs it.
    LaunchedEffect(Unit) {
        val missing = CAMERA_PERMISSIONS.filterNot { context.isGranted(it) }
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }

    // Location updates run while the screen is shown. Keyed on the permission, so a grant given
    // while the screen is open starts them; leaving the screen ends them through the disposable.
    DisposableEffect(locationManager, hasLocationPermission) {
        locationManager.beginUpdates()
        LocationUpdatesDisposable(locationManager)
    }

    val previewView = remember { PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }
    val imageCapture = remember {
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
    }
    // A quality the device lacks falls back to the nearest lower one, so binding does not fail.
    val videoCapture = remember(videoQuality) {
        val quality = videoQuality.cameraXQuality
        val selector = QualitySelector.from(quality, FallbackStrategy.lowerQualityOrHigherThan(quality))
        VideoCapture.withOutput(Recorder.Builder().setQualitySelector(selector).build())
    }
    var cameraProvider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    var cameraReady by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf<String?>(null) }

    // Binds the use cases again whenever the lens, the video quality or the edition changes.
    LaunchedEffect(hasCameraPermission, useFrontCamera, videoCapture, isPro) {
        if (!hasCameraPermission) return@LaunchedEffect
        cameraReady = false
        val provider = cameraProviderOrNull(context)
        if (provider == null) {
            cameraError = NO_CAMERA_MESSAGE
            return@LaunchedEffect
        }
        cameraProvider = provider
        val selector = if (useFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        try {
            provider.unbindAll()
            // VideoCapture is only bound where it can be used, which keeps the free edition to
            // the combination every device supports.
            if (isPro) {
                provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture, videoCapture)
            } else {
                provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture)
            }
            cameraError = null
            cameraReady = true
        } catch (e: Exception) {
            // No camera with that lens, or the use cases cannot be combined on this device.
            cameraError = NO_CAMERA_MESSAGE
        }
    }

    var mode by remember { mutableStateOf(CaptureMode.PHOTO) }
    // Pro lost while the screen is open: back to photo, the video use case is unbound.
    LaunchedEffect(isPro) { if (!isPro) mode = CaptureMode.PHOTO }
    val isProcessing = remember { mutableStateOf(false) }
    val videoError = remember { mutableStateOf<String?>(null) }
    var activeRecording by remember { mutableStateOf<Recording?>(null) }
    var recordingStart by remember { mutableStateOf(0L) }
    var elapsedSeconds by remember { mutableStateOf(0) }

    // The camera belongs to the activity's lifecycle, so it is released here when only this screen
    // goes; a running recording is closed with it.
    DisposableEffect(Unit) {
        onDispose {
            activeRecording?.close()
            cameraProvider?.unbindAll()
        }
    }

    // The error of the last video processing is shown once, then cleared.
    LaunchedEffect(videoError.value) {
        videoError.value?.let {
            videoError.value = null
            snackbar.showSnackbar(it)
        }
    }

    // Running time of a recording; stops it once the configured maximum length is reached.
    LaunchedEffect(activeRecording) {
        val recording = activeRecording ?: return@LaunchedEffect
        val maxSeconds = settings.videoMaxSeconds.value
        while (true) {
            elapsedSeconds = ((System.currentTimeMillis() - recordingStart) / 1000).toInt()
            if (elapsedSeconds >= maxSeconds) {
                recording.stop()
                break
            }
            delay(250)
        }
    }

    fun takePhoto() {
        // Without a fresh fix there is nothing to stamp, so no picture is taken.
        val fix = locationManager.freshFix()
        if (fix == null) {
            showMessage(locationManager.unavailableMessage)
            return
        }
        isProcessing.value = true
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // The screen is already gone: the image is released and nothing is stored.
                    if (!scope.isActive) {
                        image.close()
                        return
                    }
                    scope.launch {
                        try {
                            val bitmap = withContext(Dispatchers.Default) { image.use { it.toUprightBitmap() } }
                            savePhotoCapture(locationManager, fix, bitmap, settings, mediaStore, onCaptured, isProcessing)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            isProcessing.value = false
                            showMessage("Foto konnte nicht gespeichert werden.")
                        }
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    isProcessing.value = false
                    showMessage("Foto konnte nicht aufgenommen werden.")
                }
            },
        )
    }

    fun finishRecording(event: VideoRecordEvent.Finalize, file: File, start: Long) {
        activeRecording = null
        // A recording whose screen is already gone is discarded.
        if (!scope.isActive) {
            file.delete()
            return
        }
        // Reaching a limit or losing the camera still leaves a usable file; other errors do not.
        val usable = !event.hasError() || event.error in USABLE_RECORDING_ERRORS
        if (!usable || !file.exists() || file.length() == 0L) {
            file.delete()
            showMessage("Video konnte nicht aufgenommen werden.")
            return
        }
        // The stamp shows where the recording started; the newest fix stands in when the history
        // has none near that moment.
        val fix = locationManager.fixAt(start) ?: locationManager.freshFix()
        if (fix == null) {
            file.delete()
            showMessage(locationManager.unavailableMessage)
            return
        }
        isProcessing.value = true
        scope.launch {
            try {
                recordAndSaveVideo(
                    locationManager, fix, context, file, start, settings, mediaStore,
                    onCaptured, isProcessing, videoError,
                )
            } finally {
                // The stamped copy has been stored (or failed); the raw recording is not kept.
                file.delete()
            }
        }
    }

    // Audio is only enabled after the RECORD_AUDIO check below.
    @SuppressLint("MissingPermission")
    fun toggleRecording() {
        activeRecording?.let {
            it.stop()
            return
        }
        val file = File(context.cacheDir, "aufnahme_${System.currentTimeMillis()}.mp4")
        val start = System.currentTimeMillis()
        var pending = videoCapture.output.prepareRecording(context, FileOutputOptions.Builder(file).build())
        if (context.isGranted(Manifest.permission.RECORD_AUDIO)) pending = pending.withAudioEnabled()
        recordingStart = start
        elapsedSeconds = 0
        activeRecording = pending.start(ContextCompat.getMainExecutor(context)) { event ->
            if (event is VideoRecordEvent.Finalize) finishRecording(event, file, start)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kamera") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Box(
                Modifier.weight(1f).fillMaxWidth().background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                val error = cameraError
                when {
                    !hasCameraPermission -> CameraPermissionMissing(
                        onRequest = { permissionLauncher.launch(CAMERA_PERMISSIONS) },
                        onBack = onBack,
                    )
                    error != null -> Text(
                        error,
                        Modifier.padding(24.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                    else -> {
                        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
                        if (showGrid) ThirdsGrid(Modifier.fillMaxSize())
                    }
                }

                // Address of the current location, over the top of the preview.
                Row(
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(Icons.Filled.Place, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                    Text(address, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                if (activeRecording != null) {
                    Text(
                        "${formatElapsed(elapsedSeconds)} / ${formatElapsed(settings.videoMaxSeconds.value)}",
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(12.dp)
                            .background(Color(0xCCD32F2F), CircleShape)
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        color = Color.White,
                    )
                }

                if (isProcessing.value) {
                    Column(
                        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                        Text("Wird gespeichert…", Modifier.padding(top = 12.dp), color = Color.White)
                    }
                }
            }

            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                val modes = listOf(CaptureMode.PHOTO to "Foto", CaptureMode.VIDEO to "Video")
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    modes.forEachIndexed { index, (option, label) ->
                        SegmentedButton(
                            selected = mode == option,
                            onClick = {
                                when {
                                    option == CaptureMode.PHOTO -> mode = option
                                    // Video is Pro only: the purchase sheet opens and the mode
                                    // stays on photo.
                                    !AppConfig.isProEdition -> AppConfig.requestedFeature = "Video"
                                    else -> {
                                        mode = option
                                        if (!context.isGranted(Manifest.permission.RECORD_AUDIO)) {
                                            permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                                        }
                                    }
                                }
                            },
                            shape = SegmentedButtonDefaults.itemShape(index, modes.size),
                            enabled = activeRecording == null && !isProcessing.value,
                            modifier = Modifier.weight(1f),
                            label = { Text(label) },
                        )
                    }
                }

                val recording = activeRecording != null
                FilledIconButton(
                    onClick = {
                        if (mode == CaptureMode.PHOTO) takePhoto() else toggleRecording()
                    },
                    enabled = cameraReady && !isProcessing.value,
                    modifier = Modifier
                        .size(72.dp)
                        .border(4.dp, MaterialTheme.colorScheme.outline, CircleShape),
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = if (mode == CaptureMode.VIDEO) Color(0xFFD32F2F) else Color.White,
                        contentColor = Color.White,
                    ),
                ) {
                    when {
                        mode == CaptureMode.PHOTO ->
                            Icon(Icons.Filled.PhotoCamera, contentDescription = "Foto aufnehmen", tint = Color.Black)
                        recording -> Icon(Icons.Filled.Stop, contentDescription = "Aufnahme beenden")
                        else -> Icon(Icons.Filled.FiberManualRecord, contentDescription = "Aufnahme starten")
                    }
                }
            }
        }
    }
}

/** Hinweis ohne Kamera-Berechtigung, mit erneuter Anfrage und dem Weg zurück. */
@Composable
private fun CameraPermissionMissing(onRequest: () -> Unit, onBack: () -> Unit) {
    Column(
        Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Kein Zugriff auf die Kamera", color = Color.White, style = MaterialTheme.typography.titleMedium)
        Text(
            "Bitte die Kamera-Berechtigung erlauben, um Fotos und Videos aufzunehmen.",
            color = Color.White,
            textAlign = TextAlign.Center,
        )
        Button(onClick = onRequest) { Text("Berechtigung erteilen") }
        TextButton(onClick = onBack) { Text("Zurück zur Galerie") }
    }
}

/** Drittel-Raster über der Vorschau. */
@Composable
private fun ThirdsGrid(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val color = Color.White.copy(alpha = 0.5f)
        val stroke = 1.dp.toPx()
        for (i in 1..2) {
            val x = size.width * i / 3f
            val y = size.height * i / 3f
            drawLine(color, Offset(x, 0f), Offset(x, size.height), stroke)
            drawLine(color, Offset(0f, y), Offset(size.width, y), stroke)
        }
    }
}

/**
 * The camera provider, or null when CameraX cannot start (no camera, or no CameraX configuration
 * in the manifest) or takes longer than [CAMERA_START_TIMEOUT_MS].
 */
private suspend fun cameraProviderOrNull(context: Context): ProcessCameraProvider? = try {
    withTimeoutOrNull(CAMERA_START_TIMEOUT_MS) {
        suspendCancellableCoroutine { cont ->
            val future = ProcessCameraProvider.getInstance(context)
            // Resumed on the main thread, where the use cases must be bound. The shared start-up
            // future is not cancelled on timeout, so a later call can still use it.
            future.addListener({ cont.resumeWith(runCatching { future.get() }) }, ContextCompat.getMainExecutor(context))
        }
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}

/**
 * The captured image as a bitmap turned by its rotationDegrees, so it stands as the user held the
 * phone.
 */
private fun ImageProxy.toUprightBitmap(): Bitmap {
    val bitmap = toBitmap()
    val degrees = imageInfo.rotationDegrees
    if (degrees == 0) return bitmap
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

private fun Context.isGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/** "0:07", "1:05". */
private fun formatElapsed(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

private const val NO_CAMERA_MESSAGE =
    "Keine Kamera verfügbar. Die Vorschau kann auf diesem Gerät nicht gestartet werden."

private const val CAMERA_START_TIMEOUT_MS = 10_000L

/** Asked for on entering the screen and again from the no-permission hint. */
private val CAMERA_PERMISSIONS = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/** Finalize errors after which the recorded file is still complete and playable. */
private val USABLE_RECORDING_ERRORS = setOf(
    VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED,
    VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED,
    VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE,
    VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE,
)
