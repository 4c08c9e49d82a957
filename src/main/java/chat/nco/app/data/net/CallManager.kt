/*
 * Runs one voice or video call at a time over the live signalling client: it sends and answers
 * offers, rings, times out unanswered calls, and moves audio, video and subtitles while a call is
 * active. Every change of phase goes through the single _state flow, which the UI observes and
 * every handler reads before acting. A call moves from IDLE to OUTGOING or INCOMING, then to
 * ACTIVE, and back through finish. finish is the one teardown path: it stops the timers, ringing,
 * media threads and translator, logs the call and resets state. init must run first, because
 * appContext and the event hook are both set there.
 */
package chat.nco.app.data.net

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import chat.nco.app.data.repository.DemoDataRepository
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Call lifecycle (both ends).
 * - Incoming call_offer: ring + notification.
 * - Outgoing call: ringback, send call_offer, wait for call_answer or call_hangup.
 * - Active call: PCM audio, JPEG video frames and live subtitles are relayed
 *   to the peer as call_ice_candidate payloads.
 */
object CallManager {
    /**
     * SupervisorJob keeps a failure in one launched timer from cancelling the scope, so later
     * calls can still launch jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Application context stays null until init runs; the media, ringing and notification helpers
     * then return early and do nothing.
     */
    private var appContext: Context? = null

    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state.asStateFlow()

    /**
     * Both outgoing and incoming rings give up after 45 seconds.
     */
    private const val RING_TIMEOUT_MS = 45_000L
    private const val SAMPLE_RATE = 48_000

    /**
     * At 48,000 Hz, 16-bit mono, 4800 bytes is 2400 samples, which is 50 ms of audio per packet
     * sent.
     */
    private const val CHUNK_BYTES = 4800
    private var timerJob: Job? = null
    private var timeoutJob: Job? = null
    private var recordThread: Thread? = null
    private var playThread: Thread? = null
    /**
     * Written from the caller's thread and read in both audio threads' loops; clearing it is the
     * only way those threads are told to exit.
     */
    @Volatile private var mediaRunning = false
    /**
     * Time of the last frame sent, in wall-clock milliseconds, used to throttle sendVideoFrame.
     */
    @Volatile private var lastVideoSentAt = 0L
    /**
     * Holds at most 30 received audio packets, which is about 1.5 s at 50 ms each; the receive
     * path drops the oldest packet when it is full.
     */
    private val playQueue = LinkedBlockingQueue<ByteArray>(30)
    private var ringtone: Ringtone? = null
    private var ringback: ToneGenerator? = null

    /**
     * Must be called before any call starts, because it stores the context and routes every
     * signalling event from GapporaLiveClient into handleEvent.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        GapporaLiveClient.onCallEvent = { type, data -> handleEvent(type, data) }
        chat.nco.app.data.net.CallLiveTranslator.init(context)
    }

    // ---------- outgoing ----------
    fun startOutgoingForChat(chatKey: String, video: Boolean): String? {
        // Returns a user-facing message on failure and null on success; a second call is refused
        // while any call is in progress.
        if (_state.value.phase != CallPhase.IDLE) return "Pehle se call chal rahi hai"
        // The key is matched against chat ids first and then against titles, so a title that
        // equals another chat's id resolves to that id's chat.
        val chat = DemoDataRepository.chats.value.firstOrNull { it.id == chatKey }
            ?: DemoDataRepository.chats.value.firstOrNull { it.title == chatKey }
        val peer = chat?.peerUserId
        // With no chat or no peer id, it starts a server conversation refresh so that a retry may
        // succeed, then returns without any call state.
        if (chat == null || peer.isNullOrBlank()) {
            DemoDataRepository.fetchServerConversations()
            return "Is contact ka call ID abhi nahi mila. Thodi der baad dobara try karein"
        }
        if (GapporaLiveClient.connectionStatus.value != ConnectionStatus.AUTHENTICATED) {
            return "Server se connect nahi hai. Internet/server check karein"
        }
        // The offer's sdp is empty. State is only set after the send reports success, so a failed
        // send leaves the manager idle.
        val ok = GapporaLiveClient.sendCallEvent(
            "call_offer",
            JsonObject().apply {
                addProperty("recipient_id", peer)
                addProperty("call_type", if (video) "video" else "voice")
                addProperty("sdp", "")
            }
        )
        if (!ok) return "Call shuru nahi ho payi"
        // Speaker defaults on for video and off for voice; the same rule is applied to incoming
        // calls.
        _state.value = CallUiState(
            phase = CallPhase.OUTGOING, peerId = peer, peerName = chat.title,
            isVideo = video, speaker = video, note = "Calling…"
        )
        startRingback()
        timeoutJob?.cancel()
        // If the phase is still OUTGOING after the timeout, it sends a no_answer hangup and
        // finishes. An answer or a hangup that arrives earlier has already changed the phase, so
        // the timeout does nothing.
        timeoutJob = scope.launch {
            delay(RING_TIMEOUT_MS)
            if (_state.value.phase == CallPhase.OUTGOING) {
                sendHangup("no_answer"); finish("Koi jawab nahi")
            }
        }
        return null
    }

    // ---------- answering / ending ----------
    fun accept() {
        val s = _state.value
        // Only an INCOMING call can be accepted; in any other phase the call is ignored.
        if (s.phase != CallPhase.INCOMING) return
        stopRinging()
        GapporaLiveClient.sendCallEvent(
            "call_answer",
            JsonObject().apply { addProperty("recipient_id", s.peerId); addProperty("sdp", "accepted") }
        )
        // Speaker is set again from isVideo when the call becomes ACTIVE, so a video call starts
        // on loudspeaker.
        _state.update { it.copy(phase = CallPhase.ACTIVE, speaker = it.isVideo, note = "") }
        onActive()
    }

    /**
     * The hangup reason sent depends on phase: declined when refusing a ringing call, ended
     * otherwise, including cancelling an outgoing ring.
     */
    fun decline() {
        val s = _state.value
        if (s.phase == CallPhase.IDLE) return
        sendHangup(if (s.phase == CallPhase.INCOMING) "declined" else "ended")
        finish("")
    }

    fun hangup() = decline()

    /**
     * Mute only changes state; the record thread reads it per chunk and skips sending while it is
     * set.
     */
    fun setMuted(muted: Boolean) = _state.update { it.copy(muted = muted) }
    /**
     * Updates state first and then the audio route, so the UI and the route agree even if
     * startMedia later reads the flag.
     */
    fun toggleSpeaker() {
        val new = !_state.value.speaker
        _state.update { it.copy(speaker = new) }
        applySpeaker(new)
    }

    /**
     * Restarts audio when a call is active but startMedia bailed out earlier, for example because
     * microphone permission was missing at the time.
     */
    fun retryMedia() {
        if (_state.value.phase == CallPhase.ACTIVE && !mediaRunning) startMedia()
    }

    /**
     * Frames are dropped unless the call is an active video call and at least 80 ms have passed
     * since the last frame sent; at that interval the limit is 12.5 frames a second.
     */
    fun sendVideoFrame(jpeg: ByteArray) {
        val s = _state.value
        if (s.phase != CallPhase.ACTIVE || !s.isVideo) return
        val now = System.currentTimeMillis()
        if (now - lastVideoSentAt < 80) return // cap at ~12fps
        lastVideoSentAt = now
        sendMedia("v", jpeg)
    }

    // ---------- signaling events ----------
    private fun handleEvent(type: String, data: JsonObject) {
        // Each branch returns early on a missing field or a wrong phase. Any exception, such as a
        // non-string field, is logged and the event is dropped, so one bad event cannot break the
        // session.
        try {
            when (type) {
                "call_offer" -> {
                    // An offer without caller_id is ignored.
                    val fromId = data.get("caller_id")?.asString ?: return
                    val fromName = data.get("caller_username")?.asString ?: "Gappora user"
                    val video = data.get("call_type")?.asString == "video"
                    // While another call is in any non-idle phase, a new offer gets an immediate
                    // busy hangup and the current call stays untouched.
                    if (_state.value.phase != CallPhase.IDLE) {
                        GapporaLiveClient.sendCallEvent(
                            "call_hangup", JsonObject().apply {
                                addProperty("recipient_id", fromId); addProperty("reason", "busy")
                            }
                        )
                        return
                    }
                    // A known contact's chat title is preferred over the username sent by the
                    // caller.
                    val displayName = DemoDataRepository.chats.value
                        .firstOrNull { it.peerUserId == fromId }?.title ?: fromName
                    _state.value = CallUiState(
                        phase = CallPhase.INCOMING, peerId = fromId, peerName = displayName,
                        isVideo = video, speaker = video, isIncoming = true,
                        note = "Incoming ${if (video) "video" else "voice"} call"
                    )
                    startRinging(displayName, video)
                    timeoutJob?.cancel()
                    // An unanswered incoming call finishes as missed once the timeout ends, and no
                    // hangup is sent to the caller.
                    timeoutJob = scope.launch {
                        delay(RING_TIMEOUT_MS)
                        if (_state.value.phase == CallPhase.INCOMING) finish("Missed call")
                    }
                }
                "call_answer" -> {
                    val s = _state.value
                    if (s.phase != CallPhase.OUTGOING) return
                    // Answers from anyone but the peer called are ignored.
                    if (data.get("sender_id")?.asString != s.peerId) return
                    stopRinging()
                    _state.update { it.copy(phase = CallPhase.ACTIVE, note = "") }
                    onActive()
                }
                "call_ice_candidate" -> {
                    val s = _state.value
                    if (s.phase != CallPhase.ACTIVE) return
                    if (data.get("sender_id")?.asString != s.peerId) return
                    // Media payloads share the candidate field: k is a one-letter kind and d is
                    // Base64 data. Events from anyone but the peer, or outside ACTIVE, are
                    // dropped.
                    val cand = data.get("candidate")?.takeIf { it.isJsonObject }?.asJsonObject ?: return
                    val bytes = android.util.Base64.decode(cand.get("d")?.asString ?: return, android.util.Base64.NO_WRAP)
                    // Audio goes into the play queue, evicting the oldest packet when full. Video
                    // is decoded to a bitmap and published as remoteFrame, and frames that fail to
                    // decode are skipped. Text is parsed as subtitle JSON. Unknown kinds are
                    // ignored.
                    val kind = cand.get("k")?.asString
                    when (kind) {
                        "a" -> if (!playQueue.offer(bytes)) { playQueue.poll(); playQueue.offer(bytes) }
                        "v" -> android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            ?.let { bmp -> _state.update { it.copy(remoteFrame = bmp) } }
                        "t" -> {
                            try {
                                val json = JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
                                // Missing fields fall back to a time-based id, the peer's display
                                // name, and the auto language; blank text is never passed to the
                                // translator.
                                val id = json.get("id")?.asString ?: ("sub_" + System.currentTimeMillis())
                                val speaker = json.get("speaker")?.asString ?: s.peerName
                                val originalText = json.get("text")?.asString ?: ""
                                val fromLang = json.get("lang")?.asString ?: "auto"
                                if (originalText.isNotBlank()) {
                                    chat.nco.app.data.net.CallLiveTranslator.onReceivePeerSubtitle(id, speaker, originalText, fromLang)
                                }
                            } catch (e: Exception) {
                                android.util.Log.w(TAG, "subtitle parse error: ${e.message}")
                            }
                        }
                    }
                }
                "call_hangup" -> {
                    val s = _state.value
                    if (s.phase == CallPhase.IDLE) return
                    if (data.get("sender_id")?.asString != s.peerId) return
                    // Hangups from a different sender are ignored; busy and declined get their own
                    // messages, and any other reason, or none, shows the generic one.
                    val reason = data.get("reason")?.asString.orEmpty()
                    finish(
                        when (reason) {
                            "busy" -> "Number busy hai"
                            "declined" -> "Call decline ho gayi"
                            else -> "Call khatam"
                        }
                    )
                }
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "call event error: ${e.message}")
        }
    }

    /**
     * Shared by both sides when a call connects: it clears the ring timeout and ringing, starts
     * the seconds counter, starts media, and starts subtitles if they are enabled.
     */
    private fun onActive() {
        timeoutJob?.cancel()
        stopRinging()
        timerJob?.cancel()
        // Adds one second roughly each second while the phase stays ACTIVE; the loop ends on its
        // own after finish resets the state.
        timerJob = scope.launch {
            while (_state.value.phase == CallPhase.ACTIVE) {
                delay(1000); _state.update { it.copy(seconds = it.seconds + 1) }
            }
        }
        startMedia()
        if (_state.value.liveSubtitlesEnabled) {
            chat.nco.app.data.net.CallLiveTranslator.start()
        }
    }

    /**
     * Does nothing once the peer id is blank, as in a freshly reset state.
     */
    private fun sendHangup(reason: String) {
        val peer = _state.value.peerId
        if (peer.isBlank()) return
        GapporaLiveClient.sendCallEvent(
            "call_hangup", JsonObject().apply {
                addProperty("recipient_id", peer); addProperty("reason", reason)
            }
        )
    }

    /**
     * Wraps raw bytes as a call_ice_candidate payload, k being the kind letter and d the Base64
     * bytes without line breaks, which is the shape handleEvent decodes.
     */
    private fun sendMedia(kind: String, bytes: ByteArray) {
        val peer = _state.value.peerId
        if (peer.isBlank()) return
        GapporaLiveClient.sendCallEvent(
            "call_ice_candidate",
            JsonObject().apply {
                addProperty("recipient_id", peer)
                add("candidate", JsonObject().apply {
                    addProperty("k", kind)
                    addProperty("d", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
                })
            }
        )
    }

    /**
     * Tear down before reading prev, so no timer or thread acts on the call while it is being
     * logged.
     */
    private fun finish(note: String) {
        chat.nco.app.data.net.CallLiveTranslator.stop()
        timeoutJob?.cancel()
        timerJob?.cancel()
        stopRinging()
        stopMedia()
        val prev = _state.value
        if (prev.phase != CallPhase.IDLE) {
            // A call counts as missed only if it was incoming and never reached ACTIVE. A
            // connected call of 125 seconds is logged as 2:05; unconnected calls are logged as
            // Missed or No answer.
            val wasActive = prev.phase == CallPhase.ACTIVE
            DemoDataRepository.addCallRecord(
                contactName = prev.peerName,
                isVideo = prev.isVideo,
                isIncoming = prev.isIncoming,
                isMissed = prev.isIncoming && !wasActive,
                durationText = if (wasActive)
                    "%d:%02d".format(prev.seconds / 60, prev.seconds % 60)
                else if (prev.isIncoming) "Missed" else "No answer"
            )
        }
        // Swaps the whole state for a fresh default, which also clears the subtitles, flags and
        // the last remote frame.
        _state.value = CallUiState()
        cancelNotification()
        // The toast is shown only with a non-blank note and a call that was actually in progress,
        // so decline's empty note shows nothing.
        if (note.isNotBlank() && prev.phase != CallPhase.IDLE) {
            DemoDataRepository.postToast("$note · ${prev.peerName}")
        }
    }

    // ---------- media ----------
    private fun startMedia() {
        // Returns without side effects, and with mediaRunning still false, when there is no
        // context, media is already running, or mic permission is missing, so retryMedia can try
        // again later.
        val ctx = appContext ?: return
        if (mediaRunning) return
        val haveMic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!haveMic) return
        mediaRunning = true
        val nm = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The communication audio mode is set before the speaker route is applied; stopMedia
        // reverses both.
        nm.mode = AudioManager.MODE_IN_COMMUNICATION
        applySpeaker(_state.value.speaker)
        // Clears audio left from an earlier run so playback starts with fresh packets.
        playQueue.clear()

        recordThread = Thread {
            // The record buffer is at least four chunks: max(minBuf, 19200), which is 200 ms of
            // audio.
            val minBuf = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            val record = try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    max(minBuf, CHUNK_BYTES * 4)
                )
            } catch (e: Exception) {
                android.util.Log.w(TAG, "AudioRecord: ${e.message}"); mediaRunning = false; return@Thread
            }
            // On a failed construction or initialisation, mediaRunning is cleared so retryMedia
            // can try again; the play thread may already be running, and it exits on the same
            // flag.
            if (record.state != AudioRecord.STATE_INITIALIZED) { record.release(); mediaRunning = false; return@Thread }
            var aec: android.media.audiofx.AcousticEchoCanceler? = null
            var ns: android.media.audiofx.NoiseSuppressor? = null
            var agc: android.media.audiofx.AutomaticGainControl? = null
            // Echo cancelling, noise suppression and gain control are attached when the device
            // offers them; a failure here is ignored and recording goes on without them.
            try {
                if (android.media.audiofx.AcousticEchoCanceler.isAvailable()) aec = android.media.audiofx.AcousticEchoCanceler.create(record.audioSessionId)?.apply { enabled = true }
                if (android.media.audiofx.NoiseSuppressor.isAvailable()) ns = android.media.audiofx.NoiseSuppressor.create(record.audioSessionId)?.apply { enabled = true }
                if (android.media.audiofx.AutomaticGainControl.isAvailable()) agc = android.media.audiofx.AutomaticGainControl.create(record.audioSessionId)?.apply { enabled = true }
            } catch (_: Exception) {}
            val buffer = ByteArray(CHUNK_BYTES)
            try {
                record.startRecording()
                while (mediaRunning) {
                    var read = 0
                    // Fills the buffer up to a full 4800-byte chunk. A read of zero or an error
                    // breaks the fill, and only complete chunks are sent.
                    while (read < CHUNK_BYTES && mediaRunning) {
                        val n = record.read(buffer, read, CHUNK_BYTES - read)
                        if (n <= 0) break
                        read += n
                    }
                    // Sends a copy, because the buffer is reused for the next read while the send
                    // may still hold the array.
                    if (read == CHUNK_BYTES && !_state.value.muted) sendMedia("a", buffer.copyOf())
                }
            } catch (e: Exception) {
                android.util.Log.w(TAG, "record loop: ${e.message}")
            } finally {
                // Effects are released before the recorder whose audio session they are bound to.
                aec?.runCatching { release() }
                ns?.runCatching { release() }
                agc?.runCatching { release() }
                record.runCatching { stop() }
                record.release()
            }
        }.apply { isDaemon = true; start() }

        // Playback uses a stream track with a buffer of at least six chunks, 28800 bytes or 300
        // ms.
        playThread = Thread {
            val minBuf = AudioTrack.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            val track = try {
                AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                    )
                    .setBufferSizeInBytes(max(minBuf, CHUNK_BYTES * 6))
                    .setTransferMode(AudioTrack.MODE_STREAM).build()
            } catch (e: Exception) {
                android.util.Log.w(TAG, "AudioTrack: ${e.message}"); return@Thread
            }
            try {
                track.play()
                while (mediaRunning) {
                    // Polling with a 200 ms timeout lets the loop see mediaRunning go false even
                    // when no audio is arriving.
                    val packet = playQueue.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS) ?: continue
                    track.write(packet, 0, packet.size)
                }
            } catch (e: Exception) {
                android.util.Log.w(TAG, "play loop: ${e.message}")
            } finally {
                track.runCatching { stop() }
                track.release()
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Threads are not joined: they see the cleared flag and release their own recorder and track.
     */
    private fun stopMedia() {
        mediaRunning = false
        recordThread = null
        playThread = null
        playQueue.clear()
        val ctx = appContext ?: return
        try {
            val nm = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            @Suppress("DEPRECATION") nm.isSpeakerphoneOn = false
            nm.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
    }

    /**
     * Errors from the audio service are swallowed, so toggling the speaker never throws to the UI.
     */
    private fun applySpeaker(on: Boolean) {
        val ctx = appContext ?: return
        try {
            val nm = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            @Suppress("DEPRECATION") nm.isSpeakerphoneOn = on
        } catch (_: Exception) {}
    }

    // ---------- ringing ----------
    private fun startRingback() {
        // Ringback plays on the voice-call stream at volume 70 until stopRinging stops it.
        try { ringback = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) } } catch (_: Exception) {}
    }

    /**
     * Ringing, vibration and the notification are independent: a failure in the first two still
     * shows the notification.
     */
    private fun startRinging(name: String, video: Boolean) {
        val ctx = appContext ?: return
        try {
            ringtone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply { play() }
            val vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // Timings alternate off and on: no delay, 800 ms on, 800 ms off, repeating from index
            // 0 until cancelled.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
        } catch (_: Exception) {}
        showIncomingNotification(ctx, name, video)
    }

    /**
     * Handles both the outgoing ringback and the incoming ringtone, so it is safe to call from any
     * phase; vibration is cancelled only when a context is set.
     */
    private fun stopRinging() {
        try { ringtone?.stop() } catch (_: Exception) {}
        ringtone = null
        try { ringback?.stopTone(); ringback?.release() } catch (_: Exception) {}
        ringback = null
        val ctx = appContext ?: return
        try { (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.cancel() } catch (_: Exception) {}
    }

    private fun showIncomingNotification(ctx: Context, name: String, video: Boolean) {
        try {
            // On API 33 and above, without the notification permission, no notification is shown;
            // ringing still happens.
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH)
            )
            // The activity class is looked up by name; if the lookup fails, the catch below logs
            // it and no notification is shown.
            val open = Intent(ctx, Class.forName("chat.nco.app.MainActivity")).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions;
            // UPDATE_CURRENT reuses request code 0 for each call.
            val pi = PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("Incoming ${if (video) "video" else "voice"} call")
                .setContentText(name)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true).setContentIntent(pi).build()
            nm.notify(NOTIF_ID, notif)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "notification: ${e.message}")
        }
    }

    /**
     * Removes the ongoing incoming-call notification; finish calls it at every end of a call.
     */
    private fun cancelNotification() {
        val ctx = appContext ?: return
        try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID) } catch (_: Exception) {}
    }

    /**
     * The translator is started only when enabling during an active call; in any other case,
     * including enabling outside a call, it is stopped.
     */
    fun toggleLiveSubtitles() {
        val current = _state.value.liveSubtitlesEnabled
        val enabled = !current
        _state.update { it.copy(liveSubtitlesEnabled = enabled) }
        if (enabled && _state.value.phase == CallPhase.ACTIVE) {
            chat.nco.app.data.net.CallLiveTranslator.start()
        } else {
            chat.nco.app.data.net.CallLiveTranslator.stop()
        }
    }

    /**
     * Only flips the flag in state; nothing in this object acts on it.
     */
    fun toggleTtsDubbing() {
        _state.update { it.copy(ttsDubbingEnabled = !it.ttsDubbingEnabled) }
    }

    fun setPartialSubtitle(partial: String) {
        _state.update { it.copy(partialSubtitle = partial) }
    }

    /**
     * Adds a translated subtitle stamped with the call's elapsed time; 75 seconds becomes 01:15.
     */
    fun addReceivedSubtitle(
        id: String,
        speakerName: String,
        originalText: String,
        originalLanguage: String,
        translatedText: String,
        targetLanguage: String
    ) {
        val timestamp = "%02d:%02d".format(_state.value.seconds / 60, _state.value.seconds % 60)
        val newSubtitle = chat.nco.app.data.models.CallSubtitle(
            id = id,
            speakerName = speakerName,
            originalText = originalText,
            originalLanguage = originalLanguage,
            translatedText = translatedText,
            targetLanguage = targetLanguage,
            timestamp = timestamp,
            isFinal = true
        )
        // Only the newest 10 subtitles are kept.
        _state.update { it.copy(subtitles = (it.subtitles + newSubtitle).takeLast(10)) }
    }

    /**
     * Shows the line locally at once and sends it to the peer only during an active call with a
     * known peer. Blank text is ignored.
     */
    fun sendLiveSubtitle(text: String, lang: String = DemoDataRepository.myLanguageCode.value) {
        if (text.isBlank()) return
        val peer = _state.value.peerId
        val myName = DemoDataRepository.myUserName.value.ifBlank { "You" }
        val myMyLang = DemoDataRepository.myLanguage.value
        // Same time-based id format the receiver falls back to when id is missing.
        val id = "sub_" + System.currentTimeMillis()

        // Add the local line to show in local UI
        val timestamp = "%02d:%02d".format(_state.value.seconds / 60, _state.value.seconds % 60)
        // The local copy uses the same text as both original and translation, both tagged with
        // myLanguage, and clears the partial line.
        val localSub = chat.nco.app.data.models.CallSubtitle(
            id = id,
            speakerName = myName,
            originalText = text,
            originalLanguage = myMyLang,
            translatedText = text,
            targetLanguage = myMyLang,
            timestamp = timestamp,
            isFinal = true
        )
        _state.update {
            it.copy(
                subtitles = (it.subtitles + localSub).takeLast(10),
                partialSubtitle = ""
            )
        }

        // Send the subtitle to the peer as a call_ice_candidate payload
        if (peer.isNotBlank() && _state.value.phase == CallPhase.ACTIVE) {
            // The JSON fields id, speaker, text and lang are the ones the t branch of handleEvent
            // reads. The JSON is sent as Base64 UTF-8 bytes under kind t, so subtitles travel the
            // same way as audio and video.
            val payload = JsonObject().apply {
                addProperty("id", id)
                addProperty("speaker", myName)
                addProperty("text", text)
                addProperty("lang", lang)
            }.toString().toByteArray(Charsets.UTF_8)

            GapporaLiveClient.sendCallEvent(
                "call_ice_candidate",
                JsonObject().apply {
                    addProperty("recipient_id", peer)
                    add("candidate", JsonObject().apply {
                        addProperty("k", "t")
                        addProperty("d", android.util.Base64.encodeToString(payload, android.util.Base64.NO_WRAP))
                    })
                }
            )
        }
    }

    /**
     * Notification id and channel id are fixed, so each incoming call replaces the same
     * notification, and cancelNotification clears it.
     */
    private const val TAG = "CallManager"
    private const val NOTIF_ID = 4242
    private const val CHANNEL_ID = "gappora_calls"
}
