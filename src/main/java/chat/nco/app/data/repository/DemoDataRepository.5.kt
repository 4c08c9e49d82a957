package chat.nco.app.data.repository

import android.content.SharedPreferences
import chat.nco.app.data.models.CallRecord
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.net.WireMessage
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DemoDataRepository {

    /**
     * While this is null, every write below is skipped and state lives only in memory.
     */
    private var sharedPreferences: SharedPreferences? = null
    private val repoScope = CoroutineScope(Dispatchers.IO)
    private val gson = Gson()

    // ── Flows ─────────────────────────────────────────────────────────────────

    private val _chats = MutableStateFlow<List<ChatSummary>>(emptyList())
    private val _messages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    private val _lockedChatIds = MutableStateFlow<Set<String>>(emptySet())
    private val _deletedChatIds = MutableStateFlow<Set<String>>(emptySet())

    private fun applyLiveLocation(liveId: String, lat: Double, lng: Double, until: Long?) {
        // Updates every message with this liveLocationId in every conversation. A null until keeps
        // the expiry already stored.
        _messages.value = _messages.value.mapValues { (_, msgs) ->
            msgs.map { msg ->
                if (msg.liveLocationId == liveId)
                    msg.copy(liveLatitude = lat, liveLongitude = lng, liveUntilMs = until ?: msg.liveUntilMs)
                else msg
            }
        }
        persistPrefs()
    }

    fun deleteChats(ids: Set<String>) {
        // This id is never deleted, even when it is requested. If nothing else is left, nothing
        // changes.
        val filtered = ids.filter { it != "official-gappora" }.toSet()
        if (filtered.isEmpty()) return
        // Deleted ids are only ever added to this set and are saved under their own key, apart
        // from the rest of the state.
        _deletedChatIds.value = _deletedChatIds.value + filtered
        _chats.value = _chats.value.filter { it.id !in filtered }
        _messages.value = _messages.value - filtered
        _lockedChatIds.value = _lockedChatIds.value - filtered
        sharedPreferences?.edit()?.putStringSet("deleted_chat_ids", _deletedChatIds.value)?.apply()
        persistPrefs()
    }

    /** Clears messages for one chat only. */
    fun clearChatMessages(conversationId: String) {
        // Stores an empty list instead of removing the key, so the conversation stays known with
        // no messages. deleteChats removes the key.
        _messages.value = _messages.value + (conversationId to emptyList())
        _chats.value = _chats.value.map {
            if (it.id == conversationId) it.copy(preview = "", unreadCount = 0) else it
        }
        persistPrefs()
    }

    // ── Scroll position persistence ───────────────────────────────────────────

    private val scrollPositions = ConcurrentHashMap<String, Pair<String, Int>>()

    fun getScrollPosition(conversationId: String): Pair<String, Int>? =
        scrollPositions[conversationId]

    fun saveScrollPosition(conversationId: String, messageId: String, offset: Int) {
        // Saves a message id as an anchor plus an offset, and rewrites the whole map to prefs on
        // every save.
        scrollPositions[conversationId] = messageId to offset
        sharedPreferences?.edit()
            ?.putString("scroll_positions_json", gson.toJson(scrollPositions))
            ?.apply()
    }

    fun clearScrollPosition(conversationId: String) {
        // Prefs are only rewritten when an entry was actually removed.
        if (scrollPositions.remove(conversationId) != null) {
            sharedPreferences?.edit()
                ?.putString("scroll_positions_json", gson.toJson(scrollPositions))
                ?.apply()
        }
    }

    // ── Call history ──────────────────────────────────────────────────────────

    private val _callRecords = MutableStateFlow<List<CallRecord>>(emptyList())
    val callRecords: StateFlow<List<CallRecord>> = _callRecords.asStateFlow()

    fun addCallRecord(contactName: String, isVideo: Boolean, isIncoming: Boolean, isMissed: Boolean, durationText: String) {
        // The time is fixed as a display string in the device locale when the record is added, and
        // is never formatted again.
        val dateStr = SimpleDateFormat("d MMM, h:mm a", Locale.getDefault()).format(Date())
        val record = CallRecord(
            id = UUID.randomUUID().toString(),
            contactName = contactName,
            isVideo = isVideo,
            isIncoming = isIncoming,
            isMissed = isMissed,
            durationText = durationText,
            timestamp = dateStr
        )
        val updated = listOf(record) + _callRecords.value
        // The new record goes first, so take(200) keeps the 200 newest and drops the oldest.
        _callRecords.value = updated.take(200)
        sharedPreferences?.edit()?.putString("call_records_json", gson.toJson(_callRecords.value))?.apply()
    }

    fun clearCallRecords() {
        _callRecords.value = emptyList()
        sharedPreferences?.edit()?.remove("call_records_json")?.apply()
    }

    // ── Delete single message ─────────────────────────────────────────────────

    fun deleteMessage(conversationId: String, messageId: String) {
        val current = _messages.value[conversationId] ?: return
        // Takes the message before filtering so its mediaUrl is still available after it leaves
        // the list.
        val msg = current.firstOrNull { it.id == messageId } ?: return
        val updated = current.filter { it.id != messageId }
        _messages.value = _messages.value + (conversationId to updated)

        val lastMsg = updated.lastOrNull()
        // A timestamp of zero or less counts as missing, and the stored timestamp string is used
        // instead. An emptied chat gets an empty preview, time 0 and an empty timestamp.
        val newTimeMs = lastMsg?.timestampMs?.takeIf { it > 0 } ?: 0L
        val displayTime = if (newTimeMs > 0) formatDisplayTime(newTimeMs) else lastMsg?.timestamp ?: ""
        _chats.value = _chats.value.map { chat ->
            if (chat.id == conversationId) {
                chat.copy(
                    preview = lastMsg?.let { previewFor(it.messageType, it.translatedText ?: it.text, it.mediaName) ?: "" } ?: "",
                    timeMs = newTimeMs,
                    timestamp = displayTime
                )
            } else chat
        }

        msg.mediaUrl?.let { path ->
            if (path.isNotBlank() && !path.startsWith("content:")) {
                repoScope.launch(Dispatchers.IO) { deleteMediaFile(path) }
            }
        }

        persistPrefs()
    }

    // ── Delete for everyone ───────────────────────────────────────────────────

    /** Replaces an own message with a deleted placeholder and sends a delete_everyone signal for it. */
    fun deleteMessageForEveryone(conversationId: String, messageId: String) {
        val current = _messages.value[conversationId] ?: return
        val msg = current.firstOrNull { it.id == messageId } ?: return
        // Only the user's own messages can be deleted for everyone.
        if (!msg.isFromMe) return
        // Turant replace karo
        val updated = current.map { m ->
            if (m.id == messageId) m.copy(
                isDeletedForEveryone = true,
                text = "🚫 आपने यह संदेश हटा दिया",
                translatedText = null,
                mediaUrl = null,
                mediaName = null
            ) else m
        }
        _messages.value = _messages.value + (conversationId to updated)
        // The chat preview shows the last message, so it changes only when that message was the
        // one replaced.
        val isLast = updated.lastOrNull()?.id == messageId
        if (isLast) _chats.value = _chats.value.map { c ->
            if (c.id == conversationId) c.copy(preview = "🚫 आपने यह संदेश हटा दिया") else c
        }
        // Local state is saved before the media delete and the signal run, so it does not depend
        // on either of them succeeding.
        persistPrefs()
        // Disk se media delete karo
        msg.mediaUrl?.let { path ->
            if (path.isNotBlank() && !path.startsWith("content:")) {
                repoScope.launch(Dispatchers.IO) { deleteMessageForEveryoneMedia(path) }
            }
        }
        // WireMessage से USER को signal भेजो
        val signal = WireMessage(
            type = "delete_everyone",
            targetMsgId = messageId
        )
        repoScope.launch { sendWireMessage(conversationId, signal) }
    }

    // ── Edit message ──────────────────────────────────────────────────────────

    /** Edits an own, not deleted message and sends an edit_message signal for it. */
    fun editMessage(conversationId: String, messageId: String, newText: String) {
        val current = _messages.value[conversationId] ?: return
        val msg = current.firstOrNull { it.id == messageId } ?: return
        // A message deleted for everyone cannot be edited, which keeps its placeholder text from
        // being overwritten.
        if (!msg.isFromMe || msg.isDeletedForEveryone) return

        val updated = current.map { m ->
            if (m.id == messageId) m.copy(text = newText, isEdited = true) else m
        }
        _messages.value = _messages.value + (conversationId to updated)

        val isLast = updated.lastOrNull()?.id == messageId
        if (isLast) {
            _chats.value = _chats.value.map { c ->
                if (c.id == conversationId) c.copy(preview = newText) else c
            }
        }
        persistPrefs()

        val signal = WireMessage(
            type = "edit_message",
            text = newText,
            targetMsgId = messageId
        )
        repoScope.launch { sendEditMessage(conversationId, signal) }
    }

}
