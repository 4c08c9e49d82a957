package chat.nco.app.data.repository

import chat.nco.app.data.models.Channel
import chat.nco.app.data.models.ChannelPost
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.Community
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.net.GapporaLiveClient
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

// Community, group, channel and channel-post operations that keep the in-memory demo state
// and sync it with the live client when signed in.
object DemoDataRepository {

    private val _chats = MutableStateFlow<List<ChatSummary>>(emptyList())

    private val _communities = MutableStateFlow<List<Community>>(emptyList())

    private val _channels = MutableStateFlow<List<Channel>>(emptyList())

    private val _channelPosts = MutableStateFlow<Map<String, List<ChannelPost>>>(emptyMap())

    fun addGroupToCommunity(
        communityId: String,
        groupTitle: String,
        conversationId: String? = null,
        onResult: ((Boolean, String?) -> Unit)? = null
    ): String {
        // Without a conversation id, a local id is built from the first 8 characters of a random
        // UUID, for example "group-3f2a9c1e".
        val chatId = conversationId ?: "group-${UUID.randomUUID().toString().take(8)}"
        
        // The label uses the default locale's 12-hour format, for example "3:07 PM".
        val sdf = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
        val timestamp = sdf.format(java.util.Date())
        
        val newGroup = ChatSummary(
            id = chatId,
            name = groupTitle,
            avatarUrl = null,
            isVerified = false,
            isGroup = true,
            isChannel = false,
            isBroadcast = false,
            broadcastRecipients = null,
            lastMessage = "Group added to community",
            timestampLabel = timestamp,
            System.currentTimeMillis(),
            0,
            DeliveryState.READ
        )
        
        // Signed-out use and local-only communities ("comm-" ids) are updated on the device only.
        if (GapporaLiveClient.getAccessToken().isBlank() || communityId.startsWith("comm-")) {
            // The new group goes to the front, and any older entry with the same id is dropped, so
            // adding twice never duplicates it.
            _chats.update { list ->
                listOf(newGroup) + list.filter { it.id != newGroup.id }
            }
            _communities.update { list ->
                list.map { comm ->
                    if (comm.id == communityId) {
                        // Filtering before appending keeps each group id once and moves a re-added
                        // one to the end.
                        val updatedGroups = comm.groupIds.filter { it != newGroup.id } + newGroup.id
                        comm.copy(groupIds = updatedGroups)
                    } else comm
                }
            }
            persistPrefs()
            onResult?.invoke(true, null)
        } else {
            GapporaLiveClient.addCommunityGroup(communityId, conversationId ?: "", groupTitle) { success, _, error ->
                if (success) {
                    // On the server path, local state changes only after the server confirms. A
                    // failure leaves it as it was.
                    _chats.update { list ->
                        listOf(newGroup) + list.filter { it.id != newGroup.id }
                    }
                    _communities.update { list ->
                        list.map { comm ->
                            if (comm.id == communityId) {
                                val updatedGroups = comm.groupIds.filter { it != newGroup.id } + newGroup.id
                                comm.copy(groupIds = updatedGroups)
                            } else comm
                        }
                    }
                    persistPrefs()
                    fetchCommunities()
                    onResult?.invoke(true, null)
                } else {
                    onResult?.invoke(false, error)
                }
            }
        }
        // On the server path, the id is returned before the request completes.
        return chatId
    }

    fun removeGroupFromCommunity(
        communityId: String, 
        conversationId: String,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        if (GapporaLiveClient.getAccessToken().isBlank() || communityId.startsWith("comm-")) {
            _communities.update { list ->
                list.map { comm ->
                    if (comm.id == communityId) comm.copy(groupIds = comm.groupIds.filter { it != conversationId }) else comm
                }
            }
            persistPrefs()
            onResult?.invoke(true, null)
        } else {
            GapporaLiveClient.removeCommunityGroup(communityId, conversationId) { success, error ->
                if (success) {
                    _communities.update { list ->
                        list.map { comm ->
                            if (comm.id == communityId) comm.copy(groupIds = comm.groupIds.filter { it != conversationId }) else comm
                        }
                    }
                    persistPrefs()
                    fetchCommunities()
                    onResult?.invoke(true, null)
                } else {
                    onResult?.invoke(false, error)
                }
            }
        }
    }

    fun joinCommunityGroup(
        communityId: String,
        conversationId: String,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        // A local or signed-out join has nothing to change on the device and reports success at
        // once.
        if (GapporaLiveClient.getAccessToken().isBlank() || communityId.startsWith("comm-")) {
            onResult?.invoke(true, null)
        } else {
            GapporaLiveClient.joinCommunityGroup(communityId, conversationId) { success, error ->
                if (success) {
                    fetchCommunities()
                    onResult?.invoke(true, null)
                } else {
                    onResult?.invoke(false, error)
                }
            }
        }
    }

    fun uploadLocalCommunityToServer(
        communityId: String,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        val community = _communities.value.find { it.id == communityId }
        if (community == null) {
            onResult?.invoke(false, "Community not found")
            return
        }
        // A community without the "comm-" prefix already has a server id. This reports success,
        // but with a non-null message.
        if (!community.id.startsWith("comm-")) {
            onResult?.invoke(true, "Already on server")
            return
        }
        if (GapporaLiveClient.getAccessToken().isBlank()) {
            onResult?.invoke(false, "Authentication required to upload community")
            return
        }
        
        GapporaLiveClient.createSharedSpace(
            name = community.name,
            description = community.description,
            scope = "community"
        ) { success, spaceOrError ->
            if (success) {
                fetchCommunities()
                onResult?.invoke(true, null)
            } else {
                // A failure payload that is not a String is replaced with a generic message.
                onResult?.invoke(false, spaceOrError as? String ?: "Failed to upload")
            }
        }
    }

    fun createChannel(name: String, description: String, handle: String): String {
        // Normalises the handle to start with "@": "news" becomes "@news", and "@news" is
        // unchanged.
        val safeHandle = if (handle.startsWith("@")) handle else "@$handle"
        val sdf = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
        val timestamp = sdf.format(java.util.Date())
        
        val channelId = UUID.randomUUID().toString()
        val newChannel = Channel(
            id = channelId,
            name = name,
            description = description,
            handle = safeHandle,
            isVerified = false,
            followersCount = 1,
            isFollowing = true,
            isOwner = true,
            lastMessage = "Channel created. Welcome!",
            timestampLabel = timestamp,
            unreadCount = 0
        )
        
        // The channel is created locally whether or not the user is signed in. It goes first in
        // the list under a random local id, and a failed server create leaves it in place.
        _channels.value = listOf(newChannel) + _channels.value
        
        val initialPost = ChannelPost(
            id = UUID.randomUUID().toString(),
            channelId = channelId,
            content = "🎉 Welcome to $name! Stay tuned for updates and broadcasts.",
            timestampLabel = timestamp,
            viewCount = 1,
            reactions = mapOf("👍" to 1, "🎉" to 1),
            isPinned = true
        )
        // Seeds the new channel with one pinned welcome post.
        _channelPosts.value = _channelPosts.value + (channelId to listOf(initialPost))
        persistPrefs()
        
        if (GapporaLiveClient.getAccessToken().isNotBlank()) {
            GapporaLiveClient.createChannel(
                name = name,
                handle = safeHandle,
                description = description
            ) { success, error ->
                if (success) {
                    fetchChannels()
                }
            }
        }
        
        return channelId
    }

    fun fetchChannelPosts(channelId: String, onComplete: ((List<ChannelPost>) -> Unit)? = null) {
        // When signed out, nothing is fetched and onComplete is never called.
        if (GapporaLiveClient.getAccessToken().isNotBlank()) {
            GapporaLiveClient.fetchChannelPosts(channelId) { success, posts ->
                if (success && !posts.isNullOrEmpty()) {
                    // Entries that are not JSONObjects, or that throw while being read, are
                    // dropped instead of failing the whole list.
                    val uiPosts = posts.mapNotNull { d ->
                        try {
                            val jsonObj = d as? JSONObject ?: return@mapNotNull null
                            val sdf = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
                            // Defaults to the fetch time. A missing createdAt comes back from
                            // optString as "", which Instant.parse rejects like any non-ISO-8601
                            // value, so the fetch time is kept.
                            var timestamp = sdf.format(java.util.Date())
                            val cAt = jsonObj.optString("createdAt")
                            if (cAt != null) {
                                try {
                                    val parsedDate = java.time.Instant.parse(cAt)
                                    timestamp = sdf.format(java.util.Date.from(parsedDate))
                                } catch (e: Exception) {
                                }
                            }
                            
                            val map = mutableMapOf<String, Int>()
                            val emojisObj = jsonObj.optJSONObject("emojis")
                            // optInt turns non-numeric reaction counts into 0.
                            emojisObj?.keys()?.forEach { key ->
                                map[key] = emojisObj.optInt(key)
                            }

                            ChannelPost(
                                id = jsonObj.optString("id"),
                                channelId = channelId,
                                content = jsonObj.optString("text"),
                                imageUrl = jsonObj.optString("mediaUrl").takeIf { it.isNotEmpty() },
                                timestampLabel = timestamp,
                                viewCount = jsonObj.optInt("views"),
                                reactions = map,
                                isPinned = jsonObj.optBoolean("pinned")
                            )
                        } catch (e: Exception) {
                            null
                        }
                    }
                    
                    // An empty parse result leaves the cached posts for the channel untouched, but
                    // onComplete still receives the empty list.
                    if (uiPosts.isNotEmpty()) {
                        val currentPostMap = _channelPosts.value.toMutableMap()
                        currentPostMap[channelId] = uiPosts
                        _channelPosts.value = currentPostMap
                    }
                    onComplete?.invoke(uiPosts)
                } else {
                    onComplete?.invoke(emptyList())
                }
            }
        }
    }

    fun toggleFollowChannel(channelId: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        val channel = _channels.value.find { it.id == channelId } ?: return
        val isNowFollowing = !channel.isFollowing
        // The count never drops below 0, so unfollowing at 0 stays at 0.
        val newCount = if (isNowFollowing) channel.followersCount + 1 else maxOf(0, channel.followersCount - 1)
        
        _channels.value = _channels.value.map {
            if (it.id == channelId) {
                it.copy(isFollowing = isNowFollowing, followersCount = newCount)
            } else it
        }
        
        if (GapporaLiveClient.getAccessToken().isNotBlank()) {
            // The callback captures the channel as it was before the toggle, so a failed request
            // restores the earlier follow flag and count rather than flipping the optimistic value
            // again.
            val callback = { success: Boolean, error: String? ->
                if (success) {
                    fetchChannels()
                    onResult?.invoke(true, null)
                } else {
                    _channels.value = _channels.value.map {
                        if (it.id == channelId) {
                            it.copy(isFollowing = channel.isFollowing, followersCount = channel.followersCount)
                        } else it
                    }
                    onResult?.invoke(false, error)
                }
            }
            if (isNowFollowing) {
                GapporaLiveClient.followChannel(channelId, callback)
            } else {
                GapporaLiveClient.unfollowChannel(channelId, callback)
            }
        } else {
            // When signed out, the toggle is only saved on the device and always reports success.
            persistPrefs()
            onResult?.invoke(true, null)
        }
    }

    fun postToChannel(channelId: String, text: String, mediaUrl: String? = null, onResult: ((Boolean, String?) -> Unit)? = null) {
        // Whitespace-only text with no media returns silently, without calling onResult.
        if (text.trim().isEmpty() && (mediaUrl == null || mediaUrl.isBlank())) return
        
        val channel = _channels.value.find { it.id == channelId }
        // Only a channel found in the local list and not owned is refused. An unknown id goes on
        // to the server.
        if (channel != null && !channel.isOwner) {
            onResult?.invoke(false, "Only channel owner can post")
            return
        }
        
        if (GapporaLiveClient.getAccessToken().isNotBlank()) {
            // Sends the trimmed text, with a missing media URL sent as "".
            GapporaLiveClient.createChannelPost(channelId, text.trim(), mediaUrl ?: "") { success, payload ->
                if (success) {
                    // The refreshes are started but not awaited, so onResult fires before they
                    // finish.
                    fetchChannelPosts(channelId) {}
                    fetchChannels()
                    onResult?.invoke(true, null)
                } else {
                    onResult?.invoke(false, payload as? String ?: "Failed to create post")
                }
            }
        } else {
            onResult?.invoke(false, "Authentication required to post to channel")
        }
    }

    fun reactToChannelPost(
        channelId: String,
        postId: String,
        emoji: String,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        val currentPostMap = _channelPosts.value
        // Returns without calling onResult when no posts are cached for the channel.
        val currentPosts = currentPostMap[channelId] ?: return
        
        if (GapporaLiveClient.getAccessToken().isNotBlank()) {
            GapporaLiveClient.reactChannelPost(channelId, postId, emoji) { success, payload ->
                if (success) {
                    fetchChannelPosts(channelId) {}
                    onResult?.invoke(true, null)
                } else {
                    onResult?.invoke(false, payload as? String ?: "Failed to react")
                }
            }
        } else {
            onResult?.invoke(false, "Authentication required")
        }
    }

}
