package chat.nco.app.data.repository

import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.Community
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.GapporaUserContact
import chat.nco.app.data.net.GroupDetails
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object DemoDataRepository {

    private val _chats = MutableStateFlow<List<ChatSummary>>(emptyList())

    private val _communities = MutableStateFlow<List<Community>>(emptyList())

    private val _toastMessage = MutableStateFlow<String?>(null)

    private val _gapporaDirectoryContacts = MutableStateFlow<List<GapporaUserContact>>(emptyList())

    private val _matchedContacts = MutableStateFlow<List<GapporaUserContact>>(emptyList())

    fun resolveUserIds(inputIds: List<String>): List<String> {
        val resolved = mutableListOf<String>()
        val allChats = _chats.value
        // Directory contacts come first, so where both lists hold the same phone number or user
        // id, the matched contact is the one kept in the maps below.
        val allContactsList = _gapporaDirectoryContacts.value + _matchedContacts.value
        
        // Lookup maps by chat id, phone number and user id
        val chatsById = allChats.associateBy { it.id }
        val contactsByPhone = allContactsList.associateBy { it.phoneNumber }
        // Include both synced + matched so we validate against ALL real users
        val contactsById = allContactsList.associateBy { it.userId }
        val myId = GapporaLiveClient.currentUserId
        
        // Order matters: a known user id wins, then a local chat id is mapped to its peer, and
        // only then is any well-formed UUID accepted as is. Blank entries and the current user's
        // own id are always dropped.
        inputIds.forEach { inputIdRaw ->
            val trimmed = inputIdRaw.trim()
            if (trimmed.isBlank() || trimmed == myId) return@forEach
            
            // Case 1: Already a valid contact directory userId
            if (contactsById.containsKey(trimmed)) {
                resolved.add(trimmed)
                return@forEach
            }
            
            // Case 2: Is it a local Chat ID? Resolve it to the peer's userId or phoneNumber
            val chat = chatsById[trimmed]
            // A chat that resolves neither by peer nor by phone falls through to the UUID check,
            // so its own id is kept only if it parses as a UUID.
            if (chat != null) {
                // If it's a direct 1:1 chat, add the peer's userId directly (skip self)
                if (!chat.peerUserId.isNullOrBlank() && chat.peerUserId != myId) {
                    resolved.add(chat.peerUserId!!)
                    return@forEach
                }
                // Fall back: find the contact by phoneNumber and use their userId
                if (!chat.phoneNumber.isNullOrBlank()) {
                    val foundByPhone = contactsByPhone[chat.phoneNumber]
                    if (foundByPhone != null && foundByPhone.userId != myId) {
                        resolved.add(foundByPhone.userId)
                        return@forEach
                    }
                }
            }
            
            // Case 3: Accept a raw UUID
            if (isValidUuid(trimmed) && trimmed != myId) {
                resolved.add(trimmed)
            }
        }
        
        // Duplicates are removed and the first occurrence order is kept, e.g. ["a", " a", "b"]
        // gives ["a", "b"].
        return resolved.distinct()
    }

    fun fetchGroupDetails(conversationId: String, onResult: (GroupDetails?) -> Unit) {
        GapporaLiveClient.fetchGroupDetails(conversationId) { details, _ ->
            onResult(details)
        }
    }

    fun fetchBroadcastDeliveries(conversationId: String, messageId: String, onResult: (GapporaLiveClient.MessageDeliveries?) -> Unit) {
        val tokenBlank = GapporaLiveClient.accessToken.isBlank()
        // Without a token no request is made; every member is reported as delivered. A missing
        // chat or a null memberCount gives a total of 2.
        if (tokenBlank) {
            val broadcastChat = _chats.value.find { it.id == conversationId }
            val total = broadcastChat?.memberCount ?: 2
            onResult(
                GapporaLiveClient.MessageDeliveries(
                    messageId = messageId,
                    recipients = emptyList(),
                    totals = mapOf("total" to total, "delivered" to total)
                )
            )
            return
        }
        GapporaLiveClient.fetchMessageDeliveries(
            conversationId,
            messageId,
            { deliveries -> onResult(deliveries) },
            { _ -> onResult(null) }
        )
    }

    fun addGroupMembers(conversationId: String, userIds: List<String>, onComplete: (Boolean) -> Unit) {
        GapporaLiveClient.addGroupMembers(conversationId, userIds) { success, _ ->
            onComplete(success)
        }
    }

    fun removeGroupMember(conversationId: String, userId: String, onComplete: (Boolean) -> Unit) {
        GapporaLiveClient.removeGroupMember(conversationId, userId) { success, _ ->
            onComplete(success)
        }
    }

    fun updateGroupMemberRole(conversationId: String, userId: String, role: String, onComplete: (Boolean) -> Unit) {
        GapporaLiveClient.updateGroupMemberRole(conversationId, userId, role) { success, _ ->
            onComplete(success)
        }
    }

    fun leaveGroup(conversationId: String, onComplete: (Boolean) -> Unit) {
        GapporaLiveClient.leaveGroup(conversationId) { success, _ ->
            if (success) {
                _chats.update { chats -> chats.filter { it.id != conversationId } }
                persistPrefs()
            }
            onComplete(success)
        }
    }

    fun joinGroupViaLink(groupId: String, onDone: (Boolean, String?) -> Unit) {
        GapporaLiveClient.joinGroup(groupId) { success, error ->
            onDone(success, error)
        }
    }

    fun joinCommunityViaLink(communityId: String, onDone: (Boolean, String?) -> Unit) {
        val originalGroupId = _communities.value.find { it.id == communityId }?.groupIds?.firstOrNull()
        // Only the first group of a known community is joined.
        if (originalGroupId != null) {
            joinCommunityGroup(communityId, originalGroupId) { success, error ->
                onDone(success, error)
            }
        } else {
            // Success is reported at once, before the fetch returns. Callers must not treat it as
            // proof of membership.
            fetchServerCommunities()
            onDone(true, null) // Fetching triggers download, local state will update
        }
    }

    fun deleteGroup(conversationId: String, onComplete: (Boolean) -> Unit) {
        GapporaLiveClient.deleteGroup(conversationId) { success, _ ->
            if (success) {
                _chats.update { chats -> chats.filter { it.id != conversationId } }
                persistPrefs()
            }
            onComplete(success)
        }
    }

    fun updateGroupInfo(conversationId: String, title: String, description: String = "", onComplete: (Boolean) -> Unit) {
        GapporaLiveClient.updateGroup(conversationId, title, description) { success, _ ->
            if (success) {
                // Only the title is mirrored locally; the description goes only to the server.
                _chats.update { chats ->
                    chats.map { if (it.id == conversationId) it.copy(title = title) else it }
                }
                persistPrefs()
            }
            onComplete(success)
        }
    }

    fun createGroup(title: String, memberIds: List<String>, onReady: ((String?) -> Unit)? = null) {
        val resolvedMemberIds = resolveUserIds(memberIds)
        
        // With a token, an empty resolved list stops here with a toast. Without a token, a local
        // group is built even with no members.
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            if (resolvedMemberIds.isEmpty()) {
                _toastMessage.value = "Please select at least one contact to add to the group."
                onReady?.invoke(null)
                return
            }
            GapporaLiveClient.createGroup(
                title = title,
                memberIds = resolvedMemberIds,
                chatType = "group",
                onResult = { groupId, error ->
                    if (groupId == null && error != null) _toastMessage.value = error
                    onReady?.invoke(groupId)
                }
            )
        } else {
            val stubId = UUID.randomUUID().toString()
            val creationTime = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
            val groupMsg = "You created group \"$title\" with ${memberIds.size} members"
            val creationSummary = ChatSummary(
                id = stubId,
                title = title,
                isGroup = true,
                lastMessage = groupMsg,
                lastMessageTime = creationTime,
                lastMessageTimestamp = System.currentTimeMillis(),
                deliveryState = DeliveryState.READ,
                memberCount = memberIds.size + 1,
                adminId = "admin",
                groupStatus = "active"
            )
            // The new chat goes to the front. The filter cannot drop anything here because the id
            // is a fresh random UUID.
            _chats.update { 
                listOf(creationSummary) + it.filter { chat -> chat.id != stubId }
            }
            persistPrefs()
            onReady?.invoke(stubId)
        }
    }

    fun createBroadcast(title: String, memberIds: List<String>, onReady: ((String?) -> Unit)? = null) {
        val resolvedMemberIds = resolveUserIds(memberIds)
        
        // Unlike createGroup, an empty resolved list does not fail when signed in. It falls
        // through to the local broadcast below.
        if (GapporaLiveClient.accessToken.isNotBlank() && resolvedMemberIds.isNotEmpty()) {
            GapporaLiveClient.createGroup(
                title = title,
                memberIds = resolvedMemberIds,
                chatType = "broadcast",
                onResult = { broadcastId, error ->
                    if (broadcastId == null && error != null) _toastMessage.value = error
                    onReady?.invoke(broadcastId)
                }
            )
        } else {
            val broadcastId = UUID.randomUUID().toString()
            val creationTime = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
            val broadcastMsg = "Broadcast list created with ${memberIds.size} recipients"
            val broadcastSummary = ChatSummary(
                id = broadcastId,
                title = title,
                isBroadcast = true,
                lastMessage = broadcastMsg,
                lastMessageTime = creationTime,
                deliveryState = DeliveryState.READ,
                adminId = "admin"
            )
            _chats.update { 
                listOf(broadcastSummary) + it.filter { chat -> chat.id != broadcastId }
            }
            persistPrefs()
            onReady?.invoke(broadcastId)
        }
    }

    fun fetchServerCommunities(onComplete: ((List<Community>) -> Unit)? = null) {
        if (GapporaLiveClient.accessToken.isBlank()) {
            onComplete?.invoke(_communities.value)
            return
        }
        // The callback hands back the locally held communities, whatever the fetch returned.
        GapporaLiveClient.fetchSharedSpaces { _, _ ->
            onComplete?.invoke(_communities.value)
        }
    }

    fun createCommunity(title: String, groupIds: List<String> = emptyList(), description: String = "Sovereign Community Space", onResult: ((Boolean, String?) -> Unit)? = null): String {
        // The id is "comm-" plus the first 8 characters of a random UUID, e.g. "comm-1a2b3c4d".
        val communityId = "comm-" + UUID.randomUUID().toString().take(8)
        val creationTime = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
        
        // 1. Generate raw conversation IDs
        val annId = "chat-ann-$communityId"
        val genId = "group-${UUID.randomUUID().toString().take(8)}"
        
        // 2. Map IDs to ChatSummary entities
        val announcements = ChatSummary(
            id = annId,
            title = "$title 📢 Announcements",
            isAnnouncement = true,
            lastMessage = "Welcome to $title community announcements! 🚀",
            lastMessageTime = creationTime,
            lastMessageTimestamp = System.currentTimeMillis(),
            deliveryState = DeliveryState.READ
        )
        val generalDiscussion = ChatSummary(
            id = genId,
            title = "$title · General Chat 💬",
            isGroup = true,
            lastMessage = "Discussion space created for $title members",
            lastMessageTime = creationTime,
            lastMessageTimestamp = System.currentTimeMillis(),
            deliveryState = DeliveryState.READ
        )

        val newChatsList = mutableListOf(announcements)
        // A general chat is created only when no existing groups are given. finalGroupIds follows
        // the same rule, so the community always has at least one group id.
        if (groupIds.isEmpty()) newChatsList.add(generalDiscussion)

        // 3. Update chats list state
        _chats.update { currentList ->
            newChatsList + currentList
        }

        // 4. Build community object and update state
        val finalGroupIds = if (groupIds.isEmpty()) listOf(genId) else groupIds
        val newCommunity = Community(
            id = communityId,
            title = title,
            description = description,
            iconEmoji = "👥",
            announcementsChatId = annId,
            groupIds = finalGroupIds,
            unreadAnnouncements = 1,
            lastActivity = "Created today",
            isCurrent = true
        )
        // Local state is written before the server call and is not rolled back if that call fails.
        _communities.update { currentList ->
            listOf(newCommunity) + currentList
        }

        // 5. Save persistent records
        persistPrefs()

        // 6. Sync with live API backend
        if (GapporaLiveClient.accessToken.isNotBlank()) {
            GapporaLiveClient.createSharedSpace(title, description, "community") { success, error ->
                onResult?.invoke(success, error)
            }
        } else {
            // Offline creation reports success, since only local state is involved.
            onResult?.invoke(true, null)
        }

        return communityId
    }
}
