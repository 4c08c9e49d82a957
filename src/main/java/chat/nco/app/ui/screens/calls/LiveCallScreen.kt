/*
 * Draws the full-screen call interface from the one state object in CallManager and sends button
 * taps back to CallManager. LiveCallScreen uses the call phase and video flag to pick each layer:
 * the remote frame background, the avatar, the name and status line, the local preview and a
 * button set for the phase. In an active call with live subtitles on, LiveSubtitleOverlay lists
 * finished and partial subtitles and forwards typed text. Once camera permission exists,
 * LocalCameraPreview binds the front camera through CameraX. Its analyzer passes each frame
 * through yuvToJpeg and hands the bytes to CallManager.sendVideoFrame.
 */
package chat.nco.app.ui.screens.calls

import android.Manifest
import android.graphics.ImageFormat
import android.graphics.YuvImage
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import chat.nco.app.data.models.CallSubtitle
import chat.nco.app.data.net.CallManager
import chat.nco.app.data.net.CallPhase

/**
 * Full-screen call UI (audio + video, live subtitles). Renders nothing
 * while the call phase is IDLE; requests the microphone (and, for video,
 * camera) permissions in the outgoing/active phase.
 */
@Composable
fun LiveCallScreen() {
    // collectAsState makes every emission from CallManager.state recompose this screen, and all
    // branches below read this one snapshot.
    val state by CallManager.state.collectAsState()
    val context = LocalContext.current

    // Returning here skips the launcher, the effects and LocalCameraPreview, so they leave
    // composition when the phase becomes IDLE. That runs the preview's dispose step, which unbinds
    // the camera.
    if (state.phase == CallPhase.IDLE) return

    // Request runtime permissions for the call (mic + camera only when
    // video).
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }
    // Keyed on phase and isVideo, so it runs again when a call turns OUTGOING or ACTIVE or
    // switches to video. An audio call asks only for RECORD_AUDIO, and a video call adds CAMERA.
    // The launcher's result callback is empty, because LocalCameraPreview polls for the camera
    // grant itself.
    LaunchedEffect(state.phase, state.isVideo) {
        if (state.phase == CallPhase.OUTGOING || state.phase == CallPhase.ACTIVE) {
            val needed = buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (state.isVideo) add(Manifest.permission.CAMERA)
            }.filter {
                // Only permissions not yet granted are kept; if both are already granted the list
                // is empty and no dialog opens.
                ContextCompat.checkSelfPermission(context, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
            }
            if (needed.isNotEmpty()) permLauncher.launch(needed.toTypedArray())
        }
    }

    // The children stack in order, so the remote frame is drawn first and the foreground column is
    // painted over it.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0B1220))) {
        // Full-bleed fullscreen REMOTE video (hemen arkada).
        // Yalniz karsidan gercek bir kare geldiyse goster; degilse arkada koyu fon kalsin.
        val remote = state.remoteFrame
        // The remote frame is drawn only when all three conditions hold; otherwise the dark
        // background shows through. ContentScale.Crop fills the screen and cuts off any overflow.
        if (state.isVideo && state.phase == CallPhase.ACTIVE && remote != null) {
            Image(
                bitmap = remote.asImageBitmap(),
                contentDescription = "Remote video",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Ön plan (kişi adı, timer, kontroller, altyazı) — üstte.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(32.dp))
            // Avatar — sesli çağrıda, arama aktif değilken ya da henüz video karesi yokken.
            val showAvatar = !state.isVideo || state.phase != CallPhase.ACTIVE || (remote == null)
            // showAvatar is the exact negation of the remote-frame condition above, so exactly one
            // of the avatar or the full-screen frame appears. take(1) on an empty peerName yields
            // an empty letter.
            if (showAvatar) {
                Box(
                    modifier = Modifier
                        .size(110.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF1E3A5F)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = state.peerName.take(1).uppercase(),
                        color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(16.dp))
            }
            Text(
                state.peerName, color = Color.White, fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                when (state.phase) {
                    CallPhase.OUTGOING -> "Calling…"
                    // INCOMING shows the free text from state.note instead of a fixed label.
                    CallPhase.INCOMING -> state.note
                    CallPhase.ACTIVE -> {
                        // For example, seconds = 125 gives "02:05". Minutes are not folded into
                        // hours, so 3725 gives "62:05".
                        val t = "%02d:%02d".format(state.seconds / 60, state.seconds % 60)
                        t + if (state.isVideo && remote == null) " · waiting for video" else ""
                    }
                    else -> ""
                },
                color = Color(0xFFB6C2D6), fontSize = 15.sp,
            )

            // This weighted spacer takes all remaining height, which pushes the preview, subtitles
            // and buttons to the bottom of the column.
            Spacer(Modifier.weight(1f))

            // Kendi kamera önizlemesi (live feedthrough) — karşı tarafın
            // yolladığı gibi ben de kendimi görmek için küçük pencere.
            if (state.isVideo && (state.phase == CallPhase.ACTIVE || state.phase == CallPhase.OUTGOING)) {
                // The preview appears for video calls in OUTGOING as well as ACTIVE. Align End
                // places it at the right edge even though the column centres its children.
                LocalCameraPreview(
                    modifier = Modifier
                        .align(Alignment.End)
                        .size(width = 110.dp, height = 150.dp)
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                )
                Spacer(Modifier.height(16.dp))
            }

            // Each phase gets its own buttons; any other phase renders none.
            when (state.phase) {
                CallPhase.OUTGOING -> {
                    RoundCallButton(Icons.Filled.CallEnd, Color(0xFFDC2626), "Cancel") { CallManager.hangup() }
                }
                CallPhase.INCOMING -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(64.dp), verticalAlignment = Alignment.Top) {
                        RoundCallButton(Icons.Filled.CallEnd, Color(0xFFDC2626), "Decline") { CallManager.decline() }
                        RoundCallButton(
                            if (state.isVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                            Color(0xFF16A34A),
                            "Accept",
                        ) { CallManager.accept() }
                    }
                }
                CallPhase.ACTIVE -> {
                    // The overlay sits above the button row only while live subtitles are enabled.
                    // Turning them off removes it from composition, which discards its remembered
                    // quick-text state.
                    if (state.liveSubtitlesEnabled) {
                        LiveSubtitleOverlay(
                            subtitles = state.subtitles,
                            partialSubtitle = state.partialSubtitle,
                            ttsEnabled = state.ttsDubbingEnabled,
                            onToggleTts = { CallManager.toggleTtsDubbing() },
                            onSendQuickText = { text -> CallManager.sendLiveSubtitle(text) },
                        )
                        Spacer(Modifier.height(14.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Mute passes the negation of this snapshot's muted flag, while subtitles,
                        // speaker and TTS call toggle methods and leave the flip to CallManager.
                        RoundCallButton(
                            if (state.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                            if (state.muted) Color(0xFFF59E0B) else Color(0xFF334155),
                            "Mute",
                        ) { CallManager.setMuted(!state.muted) }
                        RoundCallButton(
                            Icons.Filled.Translate,
                            if (state.liveSubtitlesEnabled) Color(0xFF0284C7) else Color(0xFF334155),
                            if (state.liveSubtitlesEnabled) "Live CC: ON" else "Live CC: OFF",
                        ) { CallManager.toggleLiveSubtitles() }
                        RoundCallButton(Icons.Filled.CallEnd, Color(0xFFDC2626), "End") { CallManager.hangup() }
                        RoundCallButton(
                            Icons.Filled.VolumeUp,
                            if (state.speaker) Color(0xFF2563EB) else Color(0xFF334155),
                            "Speaker",
                        ) { CallManager.toggleSpeaker() }
                    }
                }
                else -> {}
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun RoundCallButton(
    icon: ImageVector,
    tint: Color,
    label: String,
    onClick: () -> Unit,
) {
    // The label serves as both the icon's content description and the caption under it. tint
    // colours the button container, and the icon itself is always white.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        FilledIconButton(
            onClick = onClick,
            modifier = Modifier.size(64.dp),
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = tint),
        ) {
            Icon(icon, label, Modifier.size(30.dp), tint = Color.White)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color(0xFFB6C2D6), fontSize = 12.sp)
    }
}

/**
 * Live subtitle card shown above the call controls: the finished
 * subtitles plus the partial one, a TTS toggle and an optional
 * quick-text input.
 */
@Composable
private fun LiveSubtitleOverlay(
    subtitles: List<CallSubtitle>,
    partialSubtitle: String,
    ttsEnabled: Boolean,
    onToggleTts: () -> Unit,
    onSendQuickText: (String) -> Unit,
) {
    // Both values are remembered locally and never reach CallManager, so they survive
    // recomposition but reset when the overlay leaves composition.
    var quickText by remember { mutableStateOf("") }
    var showTextInput by remember { mutableStateOf(false) }

    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xDD0F172A)),
        border = BorderStroke(1.dp, Color(0x5538BDF8)),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            // ── Header: title + TTS toggle + text-input toggle ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "🌐 Live Translate",
                        color = Color(0xFF38BDF8),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(6.dp))
                    Box(
                        Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF22C55E)),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This button only reports the tap; its icon, label and colour follow the
                    // ttsEnabled value that comes back through state.
                    TextButton(
                        onClick = onToggleTts,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                    ) {
                        Icon(
                            if (ttsEnabled) Icons.AutoMirrored.Filled.VolumeUp
                            else Icons.AutoMirrored.Filled.VolumeOff,
                            "TTS",
                            Modifier.size(14.dp),
                            tint = if (ttsEnabled) Color(0xFF6ECFF0) else Color(0xFF8696a0),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            if (ttsEnabled) "TTS ✓" else "TTS",
                            color = if (ttsEnabled) Color(0xFF6ECFF0) else Color(0xFF8696a0),
                            fontSize = 11.sp,
                        )
                    }
                    // Purely local: it expands or collapses the quick-text row without calling
                    // CallManager.
                    IconButton(
                        onClick = { showTextInput = !showTextInput },
                        modifier = Modifier.size(28.dp),
                    ) {
                        Icon(
                            if (showTextInput) Icons.Filled.ExpandLess
                            else Icons.Filled.ExpandMore,
                            "Quick text",
                            Modifier.size(16.dp),
                            tint = Color(0xFF8696a0),
                        )
                    }
                }
            }
            Spacer(Modifier.height(4.dp))

            // ── Subtitle list (scrollable, last item visible) ──
            val listState = rememberLazyListState()
            // Keyed on the list size and the partial text, it scrolls to the last finished
            // subtitle. With 5 subtitles it scrolls to index 4, and the partial line, when
            // present, follows at index 5. With an empty list it does nothing.
            LaunchedEffect(subtitles.size, partialSubtitle) {
                if (subtitles.isNotEmpty()) listState.scrollToItem(subtitles.size - 1)
            }
            // heightIn caps the list at 130dp; longer content scrolls inside it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 130.dp),
                state = listState,
            ) {
                // Only translatedText is shown for each finished subtitle.
                items(subtitles) { sub ->
                    Text(sub.translatedText, color = Color.White, fontSize = 13.sp)
                }
                // The partial line is added only when non-empty and uses the dimmer colour to set
                // it apart from finished lines.
                if (partialSubtitle.isNotEmpty()) {
                    item {
                        Text(partialSubtitle, color = Color(0xFFB6C2D6), fontSize = 13.sp)
                    }
                }
            }

            // ── Optional quick-text input ──
            if (showTextInput) {
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // singleLine keeps the field to one row so it fits the fixed 48dp height.
                    OutlinedTextField(
                        value = quickText,
                        onValueChange = { quickText = it },
                        modifier = Modifier.weight(1f).height(48.dp),
                        placeholder = { Text("Type → TTS / chat…") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = Color(0xFF38BDF8),
                            unfocusedBorderColor = Color(0xFF334155),
                        ),
                    )
                    Spacer(Modifier.width(6.dp))
                    // The text is trimmed before sending. Whitespace-only input sends nothing and
                    // stays in the field, and the field is cleared only after a send.
                    IconButton(
                        onClick = {
                            val t = quickText.trim()
                            if (t.isNotEmpty()) {
                                onSendQuickText(t)
                                quickText = ""
                            }
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF0284C7)),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, "Send",
                            Modifier.size(16.dp), tint = Color.Black)
                    }
                }
            }
        }
    }
}

/**
 * Renders a mini local camera preview using CameraX and sends each
 * camera frame to CallManager.
 */
@Composable
private fun LocalCameraPreview(modifier: Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // İzin yoksa kamerayı hiç açma.
    var hasCamera by remember {
        // The permission is checked once at first composition and remembered; later changes are
        // picked up only by the polling loop below.
        mutableStateOf(
            androidx.core.content.ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.CAMERA
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        )
    }
    // İzin sonradan verilebilir; 700 ms aralıklarla yeniden denetle.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // The loop ends as soon as permission is granted. If it never is, the loop runs until this
        // composable leaves composition and the effect is cancelled.
        while (!hasCamera) {
            kotlinx.coroutines.delay(700)
            hasCamera = androidx.core.content.ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.CAMERA
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }
    // Until permission exists, nothing below is created: no executor, no dispose hook and no
    // camera binding. Flipping hasCamera recomposes and continues past this point.
    if (!hasCamera) return
    // Kare akisi icin tek-iş-parçacıklı yürütücü.
    val frameExecutor = androidx.compose.runtime.remember { java.util.concurrent.Executors.newSingleThreadExecutor() }
    // Records exactly the use cases bound in the factory below, so dispose unbinds those and
    // nothing else.
    val boundUseCases = androidx.compose.runtime.remember { mutableListOf<androidx.camera.core.UseCase>() }
    androidx.compose.runtime.DisposableEffect(Unit) {
        // Unbinding runs later, on the main executor, once the provider future completes. The
        // frame executor is shut down at once, so the analyzer receives no new tasks after
        // disposal.
        onDispose {
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                try {
                    // The spread turns the recorded list into varargs; if binding never succeeded
                    // the list is empty.
                    providerFuture.get().unbind(*boundUseCases.toTypedArray())
                } catch (_: Exception) { /* camera unavailable */ }
                boundUseCases.clear()
            }, androidx.core.content.ContextCompat.getMainExecutor(context))
            frameExecutor.shutdown()
        }
    }
    AndroidView(
        factory = { ctx ->
            val previewView = PreviewView(ctx).apply {
                // PERFORMANCE mode lets PreviewView use a SurfaceView where the device allows it.
                implementationMode = PreviewView.ImplementationMode.PERFORMANCE
            }
            val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
            cameraProviderFuture.addListener({
                try {
                    val cameraProvider = cameraProviderFuture.get()
                    // Preview and analysis both request 720x1280, and the final size is left to
                    // CameraX.
                    val preview = Preview.Builder()
                        .setTargetResolution(android.util.Size(720, 1280))
                        .build()
                        .apply { setSurfaceProvider(previewView.surfaceProvider) }

                    // Kendi kameramizi karsiya akit: her kareyi JPEG'e cevirip CallManager
                    // uzerinden yolla.
                    val analysis = ImageAnalysis.Builder()
                        .setTargetResolution(android.util.Size(720, 1280))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                        .build()
                    // Frames are analysed on the single frame thread. With KEEP_ONLY_LATEST,
                    // frames that arrive during a conversion are dropped, so conversion speed sets
                    // the outgoing frame rate. image.close() in finally is what lets the next
                    // frame be delivered.
                    analysis.setAnalyzer(frameExecutor) { image ->
                        try {
                            val jpg = yuvToJpeg(image)
                            if (jpg != null) CallManager.sendVideoFrame(jpg)
                        } catch (_: Exception) { /* tek kare kaybı sorun değil */ }
                        finally { image.close() }
                    }

                    // unbindAll clears every use case bound to this process's camera provider
                    // before the front camera is bound to the composition's lifecycle owner.
                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_FRONT_CAMERA,
                        preview,
                        analysis,
                    )
                    // Use cases are recorded only after bindToLifecycle returns; if binding
                    // throws, nothing is added.
                    boundUseCases += listOf(preview, analysis)
                } catch (_: Exception) { /* camera unavailable */ }
            }, androidx.core.content.ContextCompat.getMainExecutor(ctx))
            previewView
        },
        modifier = modifier,
        onRelease = { },
    )
}

/** ImageProxy (YUV_420_888) -> orta boyutlu (720px) JPEG. NV21'e çevirip YuvImage ile sıkıştır. */
private fun yuvToJpeg(image: androidx.camera.core.ImageProxy): ByteArray? {
    // Each plane exposes a buffer with its own row and pixel strides, which the copy below
    // respects.
    val planes = image.planes
    // Any other format, or fewer than three planes, returns null, and the caller then sends
    // nothing for that frame.
    if (image.format != ImageFormat.YUV_420_888 || planes.size < 3) return null
    val w = image.width
    val h = image.height
    val yPlane = planes[0]; val uPlane = planes[1]; val vPlane = planes[2]
    // NV21 (Y + interleaved VU) satır-satır kopyala (rowStride dolgusu atlanır).
    val nv21 = ByteArray(w * h * 3 / 2)
    // The NV21 buffer holds w*h luma bytes followed by w*h/2 interleaved V,U bytes. At 720x1280
    // that is 921600 + 460800 = 1382400 bytes.
    var off = 0
    val yBuf = yPlane.buffer
    val yRow = yPlane.rowStride
    // Each row copies exactly w bytes starting at r*rowStride, skipping padding. For example, with
    // a rowStride of 768 and a width of 720, 48 bytes per row are skipped.
    for (r in 0 until h) { yBuf.position(r * yRow); yBuf.get(nv21, off, w); off += w }
    val uBuf = uPlane.buffer; val vBuf = vPlane.buffer
    val uRow = uPlane.rowStride; val uPx = uPlane.pixelStride
    val vRow = vPlane.rowStride; val vPx = vPlane.pixelStride
    // Chroma is subsampled 2x2, so 720x1280 gives a 360x640 grid, or 230400 V,U pairs.
    val cH = h / 2; val cW = w / 2
    for (r in 0 until cH) for (c in 0 until cW) {
        // The indices use each plane's own rowStride and pixelStride, so the copy works whether
        // chroma samples are packed (pixelStride 1) or interleaved (pixelStride 2). Absolute get
        // leaves the buffer position unchanged.
        val vi = r * vRow + c * vPx
        val ui = r * uRow + c * uPx
        nv21[off++] = vBuf.get(vi)  // NV21: V önce
        nv21[off++] = uBuf.get(ui)
    }
    // This first JPEG at quality 85 is only an intermediate step, decoded back into a bitmap
    // below.
    val yuv = YuvImage(nv21, ImageFormat.NV21, w, h, null)
    val out = java.io.ByteArrayOutputStream()
    yuv.compressToJpeg(android.graphics.Rect(0, 0, w, h), 85, out)
    // Kucult (en fazla 720px genislik), dondur ve yatay aynala.
    val full = android.graphics.BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size()) ?: return null
    val maxDim = 720f
    // The scale depends on width only. A 1280-wide frame scales by 720/1280 = 0.5625, while a
    // frame 720 or narrower stays at 1.
    val scale = if (full.width > maxDim) maxDim / full.width else 1f
    // The operations apply in order: scale, then rotate by the frame's rotationDegrees, then flip
    // horizontally. createBitmap with filter=true applies them with smoothing.
    val mtx = android.graphics.Matrix().apply { postScale(scale, scale); postRotate(image.imageInfo.rotationDegrees.toFloat()); postScale(-1f, 1f) }
    val scaled = android.graphics.Bitmap.createBitmap(full, 0, 0, full.width, full.height, mtx, true)
    val jpg = java.io.ByteArrayOutputStream()
    // The final JPEG uses quality 80. Both bitmaps are recycled, and only the compressed bytes are
    // returned.
    scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, jpg)
    full.recycle(); scaled.recycle()
    return jpg.toByteArray()
}
