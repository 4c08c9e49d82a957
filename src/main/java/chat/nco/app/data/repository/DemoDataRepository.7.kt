package chat.nco.app.data.repository

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.LanguageCatalog
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.GapporaUserContact
import chat.nco.app.data.net.LocalNetworkTransport
import chat.nco.app.data.net.MessageTranslator
import chat.nco.app.data.net.NearbyBleDiscovery
import chat.nco.app.data.net.NearbyPeerDevice
import chat.nco.app.data.net.PendingInvitation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Single in-memory store exposed as StateFlows, so every collector sees one shared copy of chats,
 * messages, profile and discovery state.
 */
object DemoDataRepository {

    private var appContext: Context? = null

    private val _chats = MutableStateFlow<List<ChatSummary>>(emptyList())

    private val _messages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())

    // Profile
    val isOnboarded: StateFlow<Boolean> get() = _isOnboarded
    val myUserName: StateFlow<String> get() = _myUserName
    val myPhoneNumber: StateFlow<String> get() = _myPhoneNumber
    val myAvatarUri: StateFlow<String> get() = _myAvatarUri
    val myBio: StateFlow<String> get() = _myBio

    // Localization
    val myLanguageCode: StateFlow<String> get() = _myLanguageCode
    val myLanguage: StateFlow<String> get() = _myLanguage
    val autoTranslate: StateFlow<Boolean> get() = _autoTranslate

    // Privacy / multi-sim
    val privacyPresence: StateFlow<Boolean> get() = _privacyPresence
    val privacyMeshRelay: StateFlow<Boolean> get() = _privacyMeshRelay
    val privacyNearbyDiscovery: StateFlow<Boolean> get() = _privacyNearbyDiscovery
    val privacyGroupInvites: StateFlow<Boolean> get() = _privacyGroupInvites
    val privacyReadReceipts: StateFlow<Boolean> get() = _privacyReadReceipts
    val activeSimSlot: StateFlow<Int> get() = _activeSimSlot

    // Discovery
    val pendingInvitations: StateFlow<List<PendingInvitation>> get() = _pendingInvitations
    val nearbyDevices: StateFlow<List<NearbyPeerDevice>> get() = _nearbyDevices
    val gapporaDirectoryContacts: StateFlow<List<GapporaUserContact>> get() = _gapporaDirectoryContacts

    /**
     * A null result keeps the previous contact list, while an empty list clears it.
     */
    fun refreshGapporaContacts(query: String = "") {
        GapporaLiveClient.searchUsers(query) { contacts ->
            if (contacts != null) {
                _gapporaDirectoryContacts.value = contacts
            }
        }
    }
    val bluetoothNearbyState: StateFlow<NearbyBleDiscovery.Availability> get() = _bluetoothNearbyState

    /**
     * Does nothing until appContext is set. Discovery runs only when the nearby-discovery privacy
     * toggle is on and a user id exists; otherwise it is stopped and the current availability is
     * published.
     */
    fun updateBluetoothDiscovery() {
        val context = appContext ?: return
        if (_privacyNearbyDiscovery.value && GapporaLiveClient.currentUserId.isNotBlank()) {
            _bluetoothNearbyState.value = NearbyBleDiscovery.start(context, GapporaLiveClient.currentUserId)
        } else {
            NearbyBleDiscovery.stop(context)
            _bluetoothNearbyState.value = NearbyBleDiscovery.availability(context)
        }
    }

    fun refreshNearbyDevices() {
        // Refresh Bluetooth discovery and local Wi-Fi peers before asking the server
        updateBluetoothDiscovery()
        LocalNetworkTransport.broadcastBeacon()
        val localPeers = LocalNetworkTransport.localPeers.value.map { localPeer ->
            NearbyPeerDevice(
                userId = localPeer.userId,
                username = localPeer.username,
                phoneNumber = localPeer.phoneNumber,
                deviceName = "Local Wi-Fi",
                platform = "Offline Peer",
                proximityScore = 100,
                status = "Local Wi-Fi (No Internet Needed)"
            )
        }
        // An empty local result leaves the existing list untouched. Merging is skipped rather than
        // clearing known devices.
        if (localPeers.isNotEmpty()) {
            _nearbyDevices.update { existing ->
                // Local peers win over already known entries with the same user id
                val merged = LinkedHashMap<String, NearbyPeerDevice>()
                // Local peers are inserted first, so they also come first in the LinkedHashMap's
                // order.
                localPeers.forEach { merged[it.userId] = it }
                existing.forEach { if (!merged.containsKey(it.userId)) merged[it.userId] = it }
                merged.values.toList()
            }
        }

        GapporaLiveClient.fetchNearbyDevices { devices ->
            if (devices != null) {
                // Merge local peers and online peers
                val combined = (localPeers + devices).associateBy { it.userId }.values.toList()
                _nearbyDevices.value = combined
            }
        }
    }

    fun refreshInvitations() {
        GapporaLiveClient.fetchInvitations { invitations ->
            if (invitations != null) {
                _pendingInvitations.value = invitations
            }
        }
    }

    fun acceptInvitation(invitation: PendingInvitation, onReady: (String) -> Unit) {
        // onReady fires only on success for "group" invitations. It falls back to the invitation's
        // own conversation id when the server returns none.
        GapporaLiveClient.respondToInvitation(invitation.id, true) { success, conversationId ->
            if (success && invitation.type == "group") {
                onReady(conversationId ?: invitation.conversationId)
                refreshChatsFromServer()
            }
        }
    }

    fun declineInvitation(invitationId: String) {
        GapporaLiveClient.respondToInvitation(invitationId, false) { success, _ ->
            if (success) {
                // The invitation is removed locally only after the server confirms the decline.
                _pendingInvitations.value = _pendingInvitations.value.filterNot { it.id == invitationId }
            }
        }
    }

    // --- Modifiers

    fun setLanguage(code: String) {
        // For example, " EN " becomes "en". Codes the catalog does not know return before any
        // state changes.
        val cleanCode = code.trim().lowercase()
        val lang = LanguageCatalog.findByCode(cleanCode) ?: return
        _myLanguageCode.value = lang.code
        _myLanguage.value = lang.combinedLabel
        persistPrefs()
        MessageTranslator.preinstallLanguageModel(lang.code)

        // Also apply as the app locale
        try {
            val appLocale: LocaleListCompat = LocaleListCompat.forLanguageTags(lang.code)
            AppCompatDelegate.setApplicationLocales(appLocale)
        } catch (e: Exception) {
            // A locale failure is logged rather than rethrown, so the server update below still
            // runs.
            Log.w("DemoDataRepository", "Failed to apply app locales: ${e.message}")
        }

        // The profile is synced only while signed in; otherwise the change stays local.
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            GapporaLiveClient.updateProfileOnServer(languageCode = lang.code) { success, _ ->
                if (success) {
                    // Refresh local session state
                    refreshAuthSessionFromServer { _, _ -> }
                }
            }
        }
    }

    fun forwardMessage(message: ChatMessage, targetConversationIds: List<String>) {
        // Formatted once, so every forwarded copy and chat preview carries the same time.
        val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
        targetConversationIds.forEach { targetId ->
            val currentList = _messages.value[targetId] ?: emptyList()
            val fwdMsg = message.copy(
                id = UUID.randomUUID().toString(),
                conversationId = targetId,
                senderId = "me",
                senderName = "Me",
                isOutgoing = true,
                timestamp = timeFmt,
                reactions = emptyMap(),
                replyToId = null,
                isForwarded = true
            )
            // A missing conversation gets a new message list. A chat row is updated only if one
            // already has this id; none is created.
            _messages.value = _messages.value + (targetId to (currentList + fwdMsg))
            _chats.value = _chats.value.map { chat ->
                if (chat.id == targetId) {
                    chat.copy(lastMessage = "Forwarded: ${message.text}", lastMessageTime = timeFmt)
                } else chat
            }
        }
    }

    fun toggleReaction(conversationId: String, messageId: String, emoji: String) {
        val currentList = _messages.value[conversationId] ?: return
        val newList = currentList.map { m ->
            if (m.id == messageId) {
                val reactions = m.reactions.toMutableMap()
                val count = reactions[emoji] ?: 0
                // Any existing count removes the emoji entirely, so a count of 3 goes to absent
                // and an absent emoji goes to 1.
                if (count > 0) {
                    reactions.remove(emoji)
                } else {
                    reactions[emoji] = 1
                }
                m.copy(reactions = reactions)
            } else m
        }
        _messages.value = _messages.value + (conversationId to newList)
    }

    fun toggleStarMessage(conversationId: String, messageId: String): Boolean {
        // Returns false both when the conversation is missing and when no message matches
        // messageId.
        val list = _messages.value[conversationId] ?: return false
        var newState = false
        val updated = list.map { m ->
            if (m.id == messageId) {
                newState = !m.isStarred
                m.copy(isStarred = newState)
            } else m
        }
        _messages.value = _messages.value + (conversationId to updated)
        return newState
    }

    // Toggles a simple offline Hindi/English translation on and off
    fun translateMessage(conversationId: String, messageId: String) {
        val list = _messages.value[conversationId] ?: return
        val updated = list.map { m ->
            if (m.id == messageId) {
                // A null translatedText means none is shown, so a second call clears the
                // translation instead of translating again.
                if (m.translatedText == null) {
                    // One character in U+0900 up to but excluding U+0980 is enough, so
                    // mixed-script text is treated as Hindi.
                    val isHindi = m.text.any { it in '\u0900' until '\u0980' }
                    val translated = if (isHindi) {
                        translateHindiToEnglishSimple(m.text)
                    } else {
                        translateEnglishToHindiSimple(m.text)
                    }
                    m.copy(translatedText = translated, translatedLanguage = if (isHindi) "Hindi" else "English")
                } else {
                    m.copy(translatedText = null, translatedLanguage = null)
                }
            } else m
        }
        _messages.value = _messages.value + (conversationId to updated)
    }

    private fun translateHindiToEnglishSimple(text: String): String {
        val cleaned = text
            .replace("\u0928\u092e\u0938\u094d\u0924\u0947", "Hello")
            .replace("\u0927\u0928\u094d\u092f\u0935\u093e\u0926", "Thank you")
            .replace("\u0939\u093e\u0901", "Yes")
            .replace("\u0928\u0939\u0940\u0902", "No")
            .replace("\u0936\u0941\u092d \u092a\u094d\u0930\u092d\u093e\u0924", "Good morning")
            .replace("\u0936\u0941\u092d \u0930\u093e\u0924\u094d\u0930\u093f", "Good night")
            .replace("\u092d\u093e\u0908", "Brother")
        // If no phrase matched, the original text is returned with a marker prefix instead of a
        // "translated" suffix.
        return if (cleaned == text) "(English) $text" else "$cleaned (Translated)"
    }

    private fun translateEnglishToHindiSimple(text: String): String {
        // replace is case-sensitive and not word-bounded, so each casing needs its own call, and
        // "ok" inside "book" is replaced too.
        val cleaned = text
            .replace("Hello", "\u0928\u092e\u0938\u094d\u0924\u0947")
            .replace("hello", "\u0928\u092e\u0938\u094d\u0924\u0947")
            .replace("Thank you", "\u0927\u0928\u094d\u092f\u0935\u093e\u0926")
            .replace("thanks", "\u0927\u0928\u094d\u092f\u0935\u093e\u0926")
            .replace("Good morning", "\u0936\u0941\u092d \u092a\u094d\u0930\u092d\u093e\u0924")
            .replace("Good night", "\u0936\u0941\u092d \u0930\u093e\u0924\u094d\u0930\u093f")
            .replace("Ok", "\u0920\u0940\u0915 \u0939\u0948")
            .replace("ok", "\u0920\u0940\u0915 \u0939\u0948")
        return if (cleaned == text) {
            "(\u0939\u093f\u0902\u0926\u0940) $text"
        } else {
            "$cleaned (\u0905\u0928\u0941\u0935\u093e\u0926\u093f\u0924)"
        }
    }

}
