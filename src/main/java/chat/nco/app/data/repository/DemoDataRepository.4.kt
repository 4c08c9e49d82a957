package chat.nco.app.data.repository

import android.content.Context
import android.util.Base64
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.models.MessageType
import chat.nco.app.data.models.QuotedMessage
import chat.nco.app.data.net.ConnectionStatus
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.WireMessage
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Demo data and local-first chat state.
 */
object DemoDataRepository {

    private var appContext: Context? = null
    private val repoScope = CoroutineScope(Dispatchers.IO)

    private val _chats = MutableStateFlow<List<ChatSummary>>(emptyList())
    private val _messages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())

    /** Ephemeral one-shot messages for the UI to consume and dismiss. */
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage

    /** Ids of messages currently being transmitted, so a message is never sent twice at once. */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    fun consumeToast() { _toastMessage.value = null }

    /**
     * StateFlow drops a value equal to the current one. Posting the same text twice shows it once
     * unless consumeToast runs in between.
     */
    fun postToast(message: String) { _toastMessage.value = message }

    // ===== Sending =====

    fun sendMessage(
        conversationId: String,
        text: String,
        messageType: MessageType = MessageType.TEXT,
        voiceDurationSec: Int = 0,
        stickerEmoji: String? = null,
        stickerCaption: String? = null,
        stickerBgColor: String? = null,
        mediaUrl: String? = null,
        replyTo: QuotedMessage? = null,
        isForwarded: Boolean = false,
        mediaName: String? = null,
        mediaMime: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        liveLocationId: String? = null,
        liveUntilMs: Long = 0L,
        contactName: String? = null,
        contactPhone: String? = null,
        isHd: Boolean = false,
    ) {
        // 25 MB cap enforced before the message is added/sent
        val mediaFile = mediaUrl?.let { java.io.File(it) }
        // When mediaUrl is null or the file does not exist, no size check is done here.
        if (mediaFile != null && mediaFile.exists()) {
            // 25 * 1024 * 1024 = 26,214,400 bytes, so maxMb is 25.
            val maxBytes = 25 * 1024 * 1024
            val maxMb = maxBytes / (1024 * 1024)
            if (messageType == MessageType.IMAGE) {
                // For images the cap applies to the compressed bytes, not the file on disk. A
                // failed compression (null) is rejected the same way.
                val compressed = MediaHelper.compressImage(mediaUrl!!)
                if (compressed == null || compressed.size > maxBytes) {
                    postToast("यह फ़ोटो $maxMb MB से बड़ी है और भेजी नहीं जा सकती")
                    return
                }
            } else {
                if (mediaFile.length() > maxBytes) {
                    postToast("यह फ़ाइल $maxMb MB से बड़ी है और भेजी नहीं जा सकती")
                    return
                }
            }
        }

        val previousMessages = _messages.value[conversationId].orEmpty()
        val now = System.currentTimeMillis()
        val nowLabel = formatDisplayTime(now)
        val msgId = UUID.randomUUID().toString()
        val msg = ChatMessage(
            id = msgId,
            conversationId = conversationId,
            senderId = "me",
            senderName = "Me",
            isFromMe = true,
            messageType = messageType,
            text = text,
            voiceDurationSec = voiceDurationSec,
            stickerEmoji = stickerEmoji,
            stickerCaption = stickerCaption,
            stickerBgColor = stickerBgColor,
            mediaUrl = mediaUrl,
            mediaName = mediaName,
            mediaMime = mediaMime,
            latitude = latitude,
            longitude = longitude,
            liveLocationId = liveLocationId,
            liveUntilMs = liveUntilMs,
            contactName = contactName,
            contactPhone = contactPhone,
            displayTime = nowLabel,
            timestampMs = now,
            deliveryState = DeliveryState.PENDING_OFFLINE,
            quotedMessage = replyTo,
            isForwarded = isForwarded,
            isHd = isHd,
        )
        val updatedMessages = previousMessages + msg
        // A new map is assigned instead of changing the old one, so StateFlow collectors see the
        // update.
        _messages.value = _messages.value + (conversationId to updatedMessages)

        val preview = when (messageType) {
            MessageType.VOICE_NOTE -> "Voice message (${voiceDurationSec}s) \uD83C\uDF99\uFE0F"
            MessageType.DESI_STICKER -> "$stickerEmoji ${stickerCaption ?: "Sticker"}"
            MessageType.GIF -> "\uD83C\uDFAC GIF: $text"
            // Voice, sticker and GIF get their own previews above, so previewFor's branches for
            // them are not reached from here.
            MessageType.IMAGE, MessageType.VIDEO, MessageType.DOCUMENT, MessageType.LOCATION, MessageType.CONTACT -> previewFor(messageType, text, mediaName)
            else -> if (isForwarded) "Forwarded: $text" else text
        }

        _chats.value = _chats.value.map { chat ->
            if (chat.id == conversationId) chat.copy(lastMessage = preview, lastTime = nowLabel, lastTimestampMs = now)
            else chat
        }

        // This conversation never goes through transmitMessage. The message is marked READ at
        // once, and _messages is re-read because it was just replaced.
        if (conversationId == "official-gappora") {
            val currentConvoMsgs = _messages.value[conversationId].orEmpty()
            _messages.value = _messages.value + (conversationId to currentConvoMsgs.map { m ->
                if (m.id == msgId) m.copy(deliveryState = DeliveryState.READ) else m
            })
            persistPrefs()
            // sendMessageTask runs on the main dispatcher and receives only the text.
            repoScope.launch(Dispatchers.Main) { sendMessageTask(text) }
            return
        }

        // State is saved before transmitting, so the PENDING_OFFLINE message is kept for
        // retryPendingMessages if sending does not finish.
        persistPrefs()
        transmitMessage(msg)
    }

    // ===== File upload =====

    /** Uploads a media file and suspends until the upload reports back. */
    private suspend fun uploadMediaFileSync(file: java.io.File, mimeType: String): Pair<String, String>? = suspendCancellableCoroutine { cont ->
        chat.nco.app.data.net.GapporaLiveClient.uploadMediaFile(
            file, mimeType,
            onSuccess = { url, name -> if (cont.isActive) cont.resume(url to name) },
            onError = { _ -> if (cont.isActive) cont.resume(null) },
        )
    }

    // ===== Internal helpers =====

    /** True for UUID-shaped ids, as used by server conversations. */
    private fun looksLikeServerConversation(id: String): Boolean =
        id.length == 36 && id[8] == '-' && id[13] == '-'

    private fun previewFor(type: MessageType, text: String, name: String?): String = when (type) {
        MessageType.VOICE_NOTE -> "\uD83C\uDFA4 Voice message"
        MessageType.DESI_STICKER -> "\uD83C\uDFA8 Sticker"
        MessageType.GIF -> "\uD83C\uDFAC GIF"
        MessageType.IMAGE -> "\uD83D\uDCF7 Photo"
        MessageType.VIDEO -> "\uD83C\uDFAC Video"
        MessageType.DOCUMENT -> "\uD83D\uDCC4 ${name ?: text}"
        MessageType.LOCATION -> "\uD83D\uDCCD Location"
        MessageType.CONTACT -> "\uD83D\uDC64 Contact"
        else -> text
    }

    /** Build the wire payload for a message from its local form. Returns null if it can't be sent. */
    private fun buildWire(msg: ChatMessage): Pair<WireMessage, String>? {
        // Blank text and the two default photo labels are not sent as captions; they become "".
        val caption = msg.text.takeIf { it.isNotBlank() && it != "Photo \uD83D\uDCF7" && it != "Live Photo \uD83D\uDCF8" } ?: ""
        return when (msg.messageType) {
            MessageType.VOICE_NOTE, MessageType.VIDEO, MessageType.DOCUMENT -> {
                val bytes = buildWireFileData(msg, compressImage = false) ?: return null
                // The cap applies to the raw bytes. The Base64 text is about 4/3 larger, so a file
                // at the 25 MB cap becomes about 35 MB of payload.
                if (bytes.size > 25 * 1024 * 1024) return null // 25 MB cap
                val type = when (msg.messageType) {
                    MessageType.VIDEO -> "video"
                    MessageType.DOCUMENT -> "document"
                    else -> "voice"
                }
                val wire = WireMessage(
                    type = type,
                    text = if (msg.messageType == MessageType.VIDEO) caption else "",
                    fileName = msg.mediaName ?: File(msg.mediaUrl!!).name,
                    mimeType = msg.mediaMime,
                    data = Base64.encodeToString(bytes, Base64.NO_WRAP),
                    durationSec = msg.voiceDurationSec,
                )
                // The second value is a category, separate from the wire type. Voice notes go out
                // as type "voice" but category "audio".
                wire to (if (msg.messageType == MessageType.VIDEO) "video" else if (msg.messageType == MessageType.DOCUMENT) "document" else "audio")
            }
            MessageType.DESI_STICKER -> WireMessage(
                type = "sticker",
                text = msg.text,
                fileName = msg.stickerCaption,
                stickerEmoji = msg.stickerEmoji,
                stickerBgColor = msg.stickerBgColor,
            ) to "text"
            MessageType.GIF -> WireMessage(
                type = "gif",
                text = msg.text,
                stickerEmoji = msg.stickerEmoji,
                stickerBgColor = msg.stickerBgColor,
            ) to "text"
            MessageType.IMAGE -> {
                val bytes = buildWireFileData(msg, compressImage = true) ?: return null
                if (bytes.size > 25 * 1024 * 1024) return null
                WireMessage(
                    type = "image",
                    text = caption,
                    fileName = msg.mediaName ?: "photo.jpg",
                    mimeType = "image/jpeg",
                    data = Base64.encodeToString(bytes, Base64.NO_WRAP),
                    isHd = msg.isHd,
                ) to "image"
            }
            MessageType.LOCATION -> {
                // A location counts as live only when it carries a liveLocationId.
                val isLive = msg.liveLocationId != null
                val wire = WireMessage(
                    type = if (isLive) "live_location" else "location",
                    latitude = msg.latitude,
                    longitude = msg.longitude,
                    liveLocationId = msg.liveLocationId,
                    liveUntilMs = msg.liveUntilMs,
                )
                wire to "location"
            }
            MessageType.CONTACT -> WireMessage(
                type = "contact",
                contactName = msg.contactName,
                contactPhone = msg.contactPhone,
            ) to "contact"
            else -> WireMessage(text = msg.text) to "text"
        }
    }

    private fun buildWireFileData(msg: ChatMessage, compressImage: Boolean): ByteArray? {
        val uri = msg.mediaUrl ?: return null
        return if (compressImage) {
            if (msg.isHd) MediaHelper.compressImageHd(uri) else MediaHelper.compressImage(uri)
        } else {
            // Any read failure yields null, which makes buildWire return null.
            try { File(uri).readBytes() } catch (e: Exception) { null }
        }
    }

    private fun transmitMessage(msg: ChatMessage) {
        // add() returns false when the id is already present, so a second transmit of the same
        // message while one is running is dropped.
        if (!inFlight.add(msg.id)) return
        val convId = msg.conversationId
        repoScope.launch {
            transmitMessageTask(msg, convId)
        }
    }

    /** Re-transmits own messages that are still PENDING_OFFLINE; only while authenticated. */
    private fun retryPendingMessages() {
        // Pending messages are only retried on an authenticated connection. Otherwise they stay
        // PENDING_OFFLINE until a later call.
        if (GapporaLiveClient.connectionStatus.value != ConnectionStatus.AUTHENTICATED) return
        val currentChats = _chats.value.associateBy { it.id }
        _messages.value.forEach { (convId, convMsgs) ->
            if (!looksLikeServerConversation(convId)) return@forEach // only server conversations are retried
            val chat = currentChats[convId]
            val status = chat?.invitationStatus
            // Conversations with a pending or declined invitation are skipped. A conversation with
            // no matching chat has a null status, so it is still retried.
            if (status == "pending" || status == "declined") return@forEach
            convMsgs.filter { it.isFromMe && it.deliveryState == DeliveryState.PENDING_OFFLINE }
                .forEach { transmitMessage(it) }
        }
    }

    // ===== Location sharing =====

    fun sendCurrentLocation(conversationId: String) {
        // Without a context, or when no location is available, nothing is sent and no error is
        // shown.
        val ctx = appContext ?: return
        LocationHelper.current(ctx) { location ->
            if (location == null) return@current
            sendMessage(
                conversationId = conversationId,
                text = "Location \uD83D\uDCCD",
                messageType = MessageType.LOCATION,
                latitude = location.latitude,
                longitude = location.longitude,
            )
        }
    }

    /** Start sharing a LIVE location for [minutes]; it stops itself when the time is up. */
    fun startLiveLocation(conversationId: String, minutes: Int) {
        val ctx = appContext ?: return
        LocationHelper.current(ctx) { location ->
            if (location == null) return@current
            val liveId = UUID.randomUUID().toString()
            // The Long literal keeps the product in Long. For example, 15 minutes gives 900,000 ms
            // past now.
            val until = System.currentTimeMillis() + minutes * 60_000L
            sendMessage(
                conversationId = conversationId,
                text = "Live Location \uD83D\uDCCD",
                messageType = MessageType.LOCATION,
                latitude = location.latitude,
                longitude = location.longitude,
                liveLocationId = liveId,
                liveUntilMs = until,
            )
            // Location is polled every 10 s. totalSeconds is always a multiple of 60, so 15
            // minutes gives exactly 90 polls.
            val totalSeconds = minutes * 60
            val job = repoScope.launch {
                var elapsed = 0
                while (elapsed < totalSeconds) {
                    kotlinx.coroutines.delay(10_000L)
                    elapsed += 10
                    // Each update arrives through a callback and may land after the loop has
                    // ended.
                    LocationHelper.current(ctx) { update ->
                        if (update != null) applyLiveLocation(liveId, update.latitude, update.longitude)
                    }
                }
                // When the time runs out, the share ends through the same path as a manual stop.
                stopLiveLocation(liveId)
            }
            // Keyed by liveId so stopLiveLocation can find and cancel this job.
            liveLocationJobs[liveId] = job
        }
    }

    private val liveLocationJobs = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.Job>()

    /** Stop an active live-location share for the given [liveId]. */
    fun stopLiveLocation(liveId: String) {
        // An unknown liveId cancels nothing, but matching messages are still updated.
        liveLocationJobs.remove(liveId)?.cancel()
        _messages.value = _messages.value.mapValues { (_, list) ->
            list.map {
                if (it.liveLocationId == liveId) {
                    // Setting liveUntilMs to now marks the share as ended, whether it timed out or
                    // was stopped early.
                    it.copy(liveUntilMs = System.currentTimeMillis())
                } else it
            }
        }
        persistPrefs()
    }
}
