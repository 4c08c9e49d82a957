package chat.nco.app.data.repository

import chat.nco.app.data.models.ChannelPost
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.net.GapporaLiveClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

// This file is an excerpt of the DemoDataRepository object. It holds the
// chat filtering, locking and blocking, SIM and OTP handling, contact lookup,
// and channel post handling. The object's other members are declared elsewhere.
object DemoDataRepository {

    fun sortAndFilterChats(
        chats: List<ChatSummary>,
        filter: String,
        searchQuery: String,
        lockedChatIds: Set<String>,
        showLockedOnly: Boolean,
        includeArchived: Boolean = false
    ): List<ChatSummary> {
        val trimmed = searchQuery.trim()
        val searching = trimmed.isNotBlank()

        val filtered = chats.filter { chat ->
            if (!includeArchived && chat.isArchived) return@filter false
            if (includeArchived && !chat.isArchived) return@filter false

            val isLocked = chat.isLocked || lockedChatIds.contains(chat.id)

            // Locked chats appear only in the locked view and are hidden everywhere else.
            if (showLockedOnly && !isLocked) return@filter false
            if (!showLockedOnly && isLocked) return@filter false

            // Tab filters apply only outside the locked view and when not searching. Any other
            // filter value keeps every chat.
            if (!showLockedOnly && !searching) {
                when (filter) {
                    "Unread" -> if (chat.unreadCount <= 0) return@filter false
                    "Groups" -> if (!chat.isGroup) return@filter false
                    "Official" -> if (!chat.isOfficial) return@filter false
                }
            }

            if (searching) {
                chat.title.contains(trimmed, ignoreCase = true) ||
                    chat.lastMessage.contains(trimmed, ignoreCase = true) ||
                    chat.phoneNumber?.contains(trimmed) == true
            } else {
                true
            }
        }

        return filtered.sortedWith { a, b -> chatOrder(a, b) }
    }

    fun toggleLockChats(conversationIds: Set<String>) {
            val current = _lockedChatIds.value.toMutableSet()
            // Each id flips on its own, so a mixed set ends up mixed.
            conversationIds.forEach { id ->
                if (current.contains(id)) current.remove(id) else current.add(id)
            }
            _lockedChatIds.value = current
            // Every chat's flag is rewritten from the set, so a chat flagged locked but missing
            // from the set becomes unlocked.
            _chats.value = _chats.value.map { chat ->
                chat.copy(isLocked = current.contains(chat.id))
            }
        persistPrefs()
    }

    fun toggleLockChat(conversationId: String) {
        toggleLockChats(setOf(conversationId))
    }

    fun clearAllLockedChats() {
        // Captured before clearing, so chats locked only through the set are unlocked too.
        val locked = _lockedChatIds.value
        _lockedChatIds.value = emptySet()
        _chats.value = _chats.value.map { chat ->
            if (chat.isLocked || locked.contains(chat.id)) chat.copy(isLocked = false) else chat
        }
        persistPrefs()
    }

    fun isChatLocked(conversationId: String): Boolean {
        // Only the id set is checked, not a chat's own isLocked flag.
        return _lockedChatIds.value.contains(conversationId)
    }

    fun toggleBlockContact(conversationId: String) {
        val currentBlocked = _blockedContactIds.value.toMutableSet()
        // Read before the set changes, because it picks which backend call to make.
        val willBeBlocked = !currentBlocked.contains(conversationId)
        if (currentBlocked.contains(conversationId)) {
            currentBlocked.remove(conversationId)
        } else {
            currentBlocked.add(conversationId)
        }
        _blockedContactIds.value = currentBlocked

        // Update in-memory UI chat status immediately
        val updatedChats = _chats.value.map { chat ->
            if (chat.id == conversationId) {
                chat.copy(isBlocked = currentBlocked.contains(conversationId))
            } else chat
        }
        _chats.value = updatedChats

        // Local state and prefs change first. The backend result is only logged, so a failed sync
        // leaves the local toggle as it is.
        persistPrefs()

        // Sync the block/unblock with the backend
        if (willBeBlocked) {
            GapporaLiveClient.blockUser(conversationId, { success ->
                android.util.Log.d("DemoDataRepository", "Backend user block synced: ${success}")
            })
        } else {
            GapporaLiveClient.unblockUser(conversationId, { success ->
                android.util.Log.d("DemoDataRepository", "Backend user unblock synced: ${success}")
            })
        }
    }

    fun requestOtp(
        phoneNumber: String,
        onSuccess: (Int, String) -> Unit,
        onError: (String) -> Unit
    ) {
        // activeSimSlot is one-based and slotIndex zero-based, so activeSimSlot 1 matches
        // slotIndex 0. With no match, a fixed carrier name is sent.
        val activeSlot = _simSlots.value.firstOrNull { it.slotIndex == activeSimSlot.value - 1 }
        val carrier = activeSlot?.carrierName ?: "Jio 5G"

        GapporaLiveClient.requestOtp(
            serverBaseUrl = _serverBaseUrl.value,
            phoneNumber = phoneNumber,
            carrier = carrier,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    fun verifyOtp(
        phoneNumber: String,
        otp: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val activeSlot = _simSlots.value.firstOrNull { it.slotIndex == activeSimSlot.value - 1 }
        val carrierName = activeSlot?.carrierName ?: "Jio 5G"
        val deviceModel = android.os.Build.MODEL ?: "Android Device"
        val deviceOs = "Android ${android.os.Build.VERSION.RELEASE}"
        // Digits only, last eight kept: "+91 98765 43210" gives "76543210", so with no matching
        // slot the id is "nco-mobile-76543210". Fewer than eight digits are kept whole.
        val deviceId = "nco-${activeSlot?.carrierName ?: "mobile"}-${phoneNumber.filter { it.isDigit() }.takeLast(8)}"

        GapporaLiveClient.verifyOtp(
            serverBaseUrl = _serverBaseUrl.value,
            phoneNumber = phoneNumber,
            otpCode = otp,
            name = _myUserName.value.ifBlank { "Mobile User" },
            carrier = carrierName,
            simSlot = activeSimSlot.value,
            deviceModel = deviceModel,
            deviceOs = deviceOs,
            deviceId = deviceId,
            onSuccess = { userId, userName, token ->
                _myUserId.value = userId
                _myUserPhone.value = phoneNumber
                _myUserName.value = userName
                _authToken.value = token
                persistPrefs()
                onSuccess()
            },
            onError = { err ->
                onError(err)
            }
        )
    }

fun isContactBlocked(conversationId: String): Boolean {
    return _blockedContactIds.value.contains(conversationId)
}

    fun isContactSaved(userId: String, phoneNumber: String = ""): Boolean {
        // A blank userId is never saved, even when a phone number is given.
        if (userId.isBlank()) return false
        if (userId == "gappora-official" || userId == "official-gappora") return true
        // User explicitly saved with a phone number locally
        if (phoneNumber.isNotBlank() && localContactName(phoneNumber).isNotBlank()) return true
        // In the matched contacts list
        if (_matchedContacts.value.any {
                // Numbers compare by their last ten digits, so the same number with or without a
                // country prefix matches.
                it.userId == userId || (phoneNumber.isNotBlank() && last10Digits(it.phoneNumber) == last10Digits(phoneNumber))
            }) return true
        // A matching one-to-one chat counts if its number is saved locally or it is official
        val chat = _chats.value.firstOrNull { it.peerUserId == userId || it.id == userId || (phoneNumber.isNotBlank() && it.phoneNumber?.isNotBlank() == true && last10Digits(it.phoneNumber!!) == last10Digits(phoneNumber)) }
        // Group chats never count as saved contacts.
        if (chat != null && !chat.isGroup) {
            val ph = chat.phoneNumber ?: ""
            if (ph.isNotBlank() && localContactName(ph).isNotBlank()) return true
            if (chat.isOfficial) return true
        }
        // In directory AND device contacts (device-level save confirmed)
        val dir = _gapporaDirectoryContacts.value.firstOrNull {
            it.userId == userId || (phoneNumber.isNotBlank() && last10Digits(it.phoneNumber) == last10Digits(phoneNumber))
        }
        // A directory match alone is not enough. Its number must also have a local contact name.
        return dir != null && localContactName(dir.phoneNumber).isNotBlank()
    }

    private fun isValidUuid(str: String): Boolean {
        return try {
            UUID.fromString(str)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun handleIncomingChannelPost(post: chat.nco.app.data.net.ServerChannelPost) {
        val currentPosts = _channelPosts.value[post.channelId] ?: emptyList()
        // Duplicate deliveries with the same id in the same channel are ignored.
        if (currentPosts.any { it.id == post.id }) return // Already exists

        // The timestamp is the local time of receipt, not a time from the server.
        val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
        val newPost = ChannelPost(
            id = post.id,
            channelId = post.channelId,
            content = post.content,
            mediaUrl = post.mediaUrl.takeIf { it.isNotBlank() },
            timestamp = timeFmt,
            views = 1,
            reactions = post.reactions,
            isAdmin = true
        )
        val updatedMap = _channelPosts.value.toMutableMap()
        // New posts go to the end of the channel's list.
        updatedMap[post.channelId] = currentPosts + newPost
        _channelPosts.value = updatedMap

        // Update the channel summary to show latest post
        val updatedChannels = _channels.value.map { ch ->
            if (ch.id == post.channelId) {
                ch.copy(lastMessage = post.content, lastMessageTime = timeFmt)
            } else ch
        }
        _channels.value = updatedChannels

        persistPrefs()
    }
}
