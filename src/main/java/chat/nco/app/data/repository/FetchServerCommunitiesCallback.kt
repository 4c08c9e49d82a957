/*
 * Turns a server list of shared spaces into communities by fetching each space's details one at a
 * time. Each fetch callback builds a Community and adds its announcements chat and group chats to
 * the repository's chat list. The callback then calls processNext again, so the next request
 * starts only after the previous one answers. The closure-held lists remainingSpaces and
 * updatedRemoteCommunities carry progress between calls. When the queue is empty, the results are
 * merged into the community state, preferences are saved and onComplete receives the merged list.
 * An empty server list skips all of this and reports the current communities directly.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.Community
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.ServerSharedSpace
import kotlinx.coroutines.flow.update

/**
 * onComplete is optional and gets the community list as it stands after the merge, or unchanged
 * when the server returned nothing.
 */
internal class FetchServerCommunitiesCallback(
    private val onComplete: ((List<Community>) -> Unit)?
) : (List<ServerSharedSpace>, String?) -> Unit {

    override fun invoke(remoteSpaces: List<ServerSharedSpace>, error: String?) {
        if (remoteSpaces.isNotEmpty()) {
            val updatedRemoteCommunities = mutableListOf<Community>()
            // This list is a queue that is consumed from the front, one space per fetch round.
            val remainingSpaces = remoteSpaces.toMutableList()
            
            // Fetches the details of one space at a time, then merges all results
            fun processNext() {
                if (remainingSpaces.isEmpty()) {
                    DemoDataRepository._communities.update { current ->
                        val localOnly = current.filter { local ->
                            local.id.startsWith("comm-") || remoteSpaces.none { remote ->
                                remote.id == local.id
                            }
                        }
                        val remoteIds = updatedRemoteCommunities.map { it.id }.toSet()
                        // Remote communities come first, and any kept local entry whose id also
                        // came back from the server is dropped. The example above yields [s1, s2,
                        // comm-1, s9].
                        updatedRemoteCommunities + localOnly.filter { it.id !in remoteIds }
                    }
                    DemoDataRepository.persistPrefs()
                    // The value is read after the update, so the callback sees the merged list.
                    onComplete?.invoke(DemoDataRepository._communities.value)
                    return
                }
                
                val remote = remainingSpaces.removeAt(0)
                // The error argument is ignored; a null detail is handled by falling back to the
                // summary.
                GapporaLiveClient.fetchSharedSpace(remote.id) { detailed, _ ->
                    // Fall back to the summary data when the details could not be fetched
                    val source = detailed ?: remote
                    val community = Community(
                        id = source.id,
                        name = source.name,
                        description = source.description,
                        iconEmoji = "\uD83D\uDC65",
                        announcementsChatId = source.announcementsConversationId.ifBlank { "chat-ann-${source.id}" },
                        groupIds = source.groups.map { it.id },
                        totalMembers = source.totalMembers,
                        createdAt = "Server Synced",
                        isOwner = source.isOwner
                    )
                    updatedRemoteCommunities.add(community)
                    
                    DemoDataRepository._chats.update { current ->
                        val existingChatIds = current.map { it.id }.toSet()
                        val chatsToAdd = mutableListOf<ChatSummary>()
                        // Chats are added only for ids not already present, so repeated syncs do
                        // not duplicate them.
                        if (community.announcementsChatId !in existingChatIds) {
                            chatsToAdd.add(ChatSummary(
                                id = community.announcementsChatId,
                                title = "${community.name} \uD83D\uDCE2 Announcements",
                                isCommunity = true,
                                lastMessage = "Official announcements",
                                lastMessageTime = "Active",
                                unreadCount = 0,
                                deliveryState = DeliveryState.READ
                            ))
                        }
                        // Group chats are created only from the detailed response, not from the
                        // summary fallback.
                        detailed?.groups?.forEach { group ->
                            if (group.id.isNotBlank() && group.id !in existingChatIds) {
                                chatsToAdd.add(ChatSummary(
                                    id = group.id,
                                    title = group.title,
                                    isGroup = true,
                                    lastMessage = "Community group active",
                                    lastMessageTime = "Active",
                                    unreadCount = 0,
                                    deliveryState = DeliveryState.READ
                                ))
                            }
                        }
                        // New chats are put in front of the existing ones, and the list is left as
                        // is when there is nothing to add.
                        if (chatsToAdd.isNotEmpty()) chatsToAdd + current else current
                    }
                    // Recursing from inside the fetch callback keeps the requests strictly
                    // sequential.
                    processNext()
                }
            }
            processNext()
        } else {
            onComplete?.invoke(DemoDataRepository._communities.value)
        }
    }
}
