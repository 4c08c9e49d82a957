package chat.nco.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.models.MessageType
import chat.nco.app.data.net.MessageTranslator
import chat.nco.app.data.net.WireMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

object DemoDataRepository {

    private var appContext: Context? = null
    private var sharedPreferences: SharedPreferences? = null
    private val repoScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)

    private val _chats = MutableStateFlow<List<ChatSummary>>(emptyList())
    private val _messages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    private val _deletedChatIds = MutableStateFlow<Set<String>>(emptySet())
    private val _myLanguageCode = MutableStateFlow("")
    private val _myLanguage = MutableStateFlow("")
    /** Receive-side live translation toggle. */
    private val _autoTranslate = MutableStateFlow(false)

    /**
     * Zeroes the chat's unread count. Only persists when something actually changed.
     */
    fun markConversationRead(conversationId: String) {
        // Tracks whether any unread count was above zero, so reading an already-read chat writes
        // nothing.
        var changed = false
        _chats.value = _chats.value.map { chat ->
            if (chat.id == conversationId && chat.unreadCount > 0) {
                changed = true
                chat.copy(unreadCount = 0)
            } else chat
        }
        if (changed) persistPrefs()
    }

    fun updateMessageDeliveryState(messageId: String, status: String) {
        // Status matching ignores case, so "Read" and "READ" both map to READ.
        val targetState = when (status.lowercase()) {
            "read" -> chat.nco.app.data.models.DeliveryState.READ
            "delivered" -> chat.nco.app.data.models.DeliveryState.DELIVERED
            else -> chat.nco.app.data.models.DeliveryState.SERVER_ACCEPTED
        }
        _messages.value = _messages.value.mapValues { (_, list) ->
            list.map { msg ->
                if (msg.id == messageId) {
                    // Delivery state only moves forward: READ always wins, DELIVERED applies
                    // unless the message is already READ, and SERVER_ACCEPTED is never written
                    // here, so any status other than read or delivered leaves the message
                    // unchanged.
                    if (targetState == chat.nco.app.data.models.DeliveryState.READ ||
                        (targetState == chat.nco.app.data.models.DeliveryState.DELIVERED && msg.deliveryState != chat.nco.app.data.models.DeliveryState.READ)
                    ) {
                        msg.copy(deliveryState = targetState)
                    } else msg
                } else msg
            }
        }
        persistPrefs()
    }

    fun handleIncomingLocalEnvelope(envelope: chat.nco.app.data.net.LocalMessageEnvelope) {
        // Find the chat this envelope came from, by phone number or sender id
        val chats = _chats.value
        // The first chat whose phone number or id matches is taken; with no match the sender id
        // becomes the conversation id.
        val targetChat = chats.find {
            it.phoneNumber == envelope.senderPhone || (it.id == envelope.senderId)
        }
        
        // The conversation id comes from the envelope when present, otherwise the matched chat's
        // id, and otherwise the sender id.
        val activeConvId = if (envelope.conversationId.isNullOrBlank()) {
            targetChat?.id ?: envelope.senderId
        } else {
            envelope.conversationId
        }
        
        val liveMsg = chat.nco.app.data.net.LiveIncomingMessage(
            messageId = envelope.id,
            conversationId = activeConvId,
            senderUserId = envelope.senderId,
            senderName = if (envelope.senderName.isNullOrBlank()) "Nearby Contact" else envelope.senderName,
            wirePayload = if (envelope.wirePayload.isNullOrBlank()) envelope.text else envelope.wirePayload,
            sourceLabel = envelope.contentType,
            sentAt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US).apply {
                // Timestamps are written as UTC with a literal Z and no milliseconds, so
                // sub-second precision is dropped before the live message is parsed.
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }.format(java.util.Date(envelope.timestampMs))
        )
        handleIncomingLiveMessage(liveMsg)
    }

    fun handleIncomingLiveMessage(liveMsg: chat.nco.app.data.net.LiveIncomingMessage) {
        val convId = liveMsg.conversationId
        // A blank conversation id has nowhere to be stored, so the message is dropped.
        if (convId.isBlank()) return

        // The context is read once here, so the background body uses the value current at dispatch
        // time.
        val ctx = appContext
        // The body runs on the IO scope, so this returns before the message is applied.
        repoScope.launch {
            handleIncomingLiveMessageBody(liveMsg, ctx)
        }
    }

    /** True when [msg] was received from the peer identified by [senderUserId]. */
    private fun isAuthoredBy(msg: ChatMessage, senderUserId: String): Boolean =
        !msg.isMine && msg.senderUserId == senderUserId

    /** Applies an incoming [wire] message to the message and chat state. */
    private fun applyIncoming(
        liveMsg: chat.nco.app.data.net.LiveIncomingMessage,
        wire: WireMessage,
        persistedMediaLocalPath: String?,
    ) {
        val convId = liveMsg.conversationId
        // Live-location update frame: not stored as a message, only applied to the live location.
        if (wire.kind == "live_location_update") {
            val lid = wire.liveId
            val lat = wire.lat
            val lng = wire.lng
            // All three of id, lat and lng are required; a partial update frame is dropped without
            // storing anything.
            if (lid != null && lat != null && lng != null) applyLiveLocation(lid, lat, lng, wire.liveUntil)
            return
        }
        // Edit frame: replace the target message's text and mark it edited.
        if (wire.kind == "edit_message") {
            val target = wire.targetMessageId ?: return
            val convMsgs = _messages.value[convId] ?: emptyList()
            // Only the author of a message may edit it.
            val original = convMsgs.find { it.id == target } ?: return
            // Remote frames may edit only that peer's own received messages; messages sent by this
            // user (isMine) can never be edited by a peer.
            if (!isAuthoredBy(original, liveMsg.senderUserId)) return
            _messages.value = _messages.value + (convId to convMsgs.map { msg ->
                if (msg.id == target) msg.copy(text = wire.text, isEdited = true) else msg
            })
            // The chat preview changes only when the edited message is the newest in the
            // conversation.
            val lastNow = _messages.value[convId]?.lastOrNull()
            if (lastNow?.id == target) {
                _chats.value = _chats.value.map { chat ->
                    if (chat.id == convId) chat.copy(lastMessage = wire.text) else chat
                }
            }
            persistPrefs()
            return
        }

        // Delete-for-everyone frame: replace the target message with a tombstone.
        if (wire.kind == "delete_everyone") {
            val target = wire.targetMessageId ?: return
            val tombstone = "🚫 यह संदेश हटा दिया गया था"
            val convMsgs = _messages.value[convId] ?: emptyList()
            // Only the author of a message may delete it for everyone.
            val original = convMsgs.find { it.id == target } ?: return
            // Same authorship rule as edits: a peer cannot tombstone this user's messages or
            // another sender's.
            if (!isAuthoredBy(original, liveMsg.senderUserId)) return
            _messages.value = _messages.value + (convId to convMsgs.map { msg ->
                if (msg.id == target) msg.copy(text = tombstone, desiStickerEmoji = null, mediaLocalPath = null, isDeleted = true)
                else msg
            })
            val lastNowDel = _messages.value[convId]?.lastOrNull()
            if (lastNowDel?.id == target) {
                _chats.value = _chats.value.map { chat ->
                    if (chat.id == convId) chat.copy(lastMessage = tombstone) else chat
                }
            }
            persistPrefs()
            return
        }

        // Deduplicate if message already exists
        if ((_messages.value[convId] ?: emptyList()).any { it.id == liveMsg.messageId }) return

        // The message type comes from wire.kind.
        val mappedType = when (wire.kind) {
            "image" -> MessageType.IMAGE
            "video" -> MessageType.VIDEO
            "voice", "audio" -> MessageType.VOICE_NOTE
            "document" -> MessageType.DOCUMENT
            "contact" -> MessageType.CONTACT
            "gif" -> MessageType.GIF
            "location", "live_location" -> MessageType.LOCATION
            "sticker" -> MessageType.DESI_STICKER
            else -> MessageType.TEXT
        }

        // A sentAt that parses to zero or less falls back to the local clock.
        val nowLong = parseIso8601ToEpochMs(liveMsg.sentAt).takeIf { it > 0 } ?: System.currentTimeMillis()
        val displayTimestamp = formatDisplayTime(nowLong)

        // Non-text payloads that look like raw wire JSON, are too long or are blank get a generic preview.
        val previewSource = if (mappedType == MessageType.TEXT) {
            wire.text
        } else {
            val candidate = wire.text.trim()
            // For example, a 501-character caption on an image gets the generic preview, as does
            // any text starting with {"v":.
            val looksLikeWire = candidate.startsWith("{\"v\":") || candidate.length > 500
            when {
                looksLikeWire -> previewFor(mappedType, "", wire.name)
                candidate.isNotBlank() -> candidate
                else -> previewFor(mappedType, "", wire.name)
            }
        }

        val activeMsg = ChatMessage(
            id = liveMsg.messageId,
            chatId = convId,
            senderUserId = liveMsg.senderUserId,
            senderName = liveMsg.senderName,
            isMine = false,
            type = mappedType,
            text = previewSource,
            voiceDurationSeconds = wire.duration,
            desiStickerEmoji = wire.stickerEmoji,
            desiStickerName = if (mappedType == MessageType.DESI_STICKER) (wire.name ?: wire.text) else null,
            desiStickerBackgroundColor = wire.stickerBgColor,
            mediaLocalPath = persistedMediaLocalPath,
            displayTime = displayTimestamp,
            timestampEpochMs = nowLong,
            deliveryState = DeliveryState.DELIVERED,
            fileName = wire.name,
            mime = wire.mime,
            lat = wire.lat,
            lng = wire.lng,
            // Only live-location shares carry a live id.
            liveId = if (wire.kind == "live_location") wire.liveId else null,
            liveUntil = wire.liveUntil,
            contactName = wire.contactName,
            contactPhone = wire.contactPhone,
            isHd = wire.isHd
        )

        // Store message
        val updatedMsgs = _messages.value.toMutableMap()
        val convMsgs = updatedMsgs[convId] ?: emptyList()
        // Messages are appended in arrival order, not sorted by timestamp.
        updatedMsgs[convId] = convMsgs + activeMsg
        _messages.value = updatedMsgs

        // If this user soft-deleted the chat, a new incoming message should reopen it
        if (_deletedChatIds.value.contains(convId)) {
            // Reopening is persisted immediately because persistPrefs below may not save the
            // deleted set.
            _deletedChatIds.value = _deletedChatIds.value - convId
            sharedPreferences?.edit()?.putStringSet("deleted_chat_ids", _deletedChatIds.value)?.apply()
        }

        // Chat-list preview for the new message.
        val lastMsgText = previewFor(mappedType, previewSource, wire.name)

        // Existing chat: update preview, time and unread count. New chat: add it on top and
        // refresh the conversations from the server.
        val existingChat = _chats.value.find { it.id == convId }
        if (existingChat != null) {
            _chats.value = _chats.value.map { chat ->
                if (chat.id == convId) {
                    chat.copy(
                        lastMessage = lastMsgText,
                        lastTimestamp = displayTimestamp,
                        lastTimestampEpochMs = nowLong,
                        unreadCount = chat.unreadCount + 1,
                        peerUserId = chat.peerUserId ?: liveMsg.senderUserId.takeIf { !it.isNullOrBlank() }
                    )
                } else chat
            }
        } else {
            val defaultPeerChat = ChatSummary(
                id = convId,
                name = liveMsg.senderName,
                lastMessage = lastMsgText,
                lastTimestamp = displayTimestamp,
                lastTimestampEpochMs = nowLong,
                unreadCount = 1,
                deliveryState = DeliveryState.DELIVERED,
                peerUserId = liveMsg.senderUserId.takeIf { it.isNotBlank() }
            )
            // New chats go to the top of the list before the server refresh.
            _chats.value = listOf(defaultPeerChat) + _chats.value
            fetchServerConversations()
        }
        persistPrefs()

        // Auto-translate incoming text into the user's language.
        val sourceText = wire.text
        // Only non-blank TEXT messages are translated, using the original wire text.
        if (_autoTranslate.value && mappedType == MessageType.TEXT && sourceText.isNotBlank()) {
            // The language code is tried before the language name; if neither resolves, nothing is
            // translated.
            val targetLang = MessageTranslator.tagFor(_myLanguageCode.value)
                ?: MessageTranslator.tagFor(_myLanguage.value)
            if (targetLang != null) {
                MessageTranslator.translateIfNeeded(sourceText, targetLang) { translated, _ ->
                    applyIncomingTranslation(sourceText, convId, liveMsg, translated)
                }
            }
        }
    }
}
