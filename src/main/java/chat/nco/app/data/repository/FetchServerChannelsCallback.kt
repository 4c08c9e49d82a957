/*
 * Merges a server channel list into the repository's channel state: channels already held locally
 * get their server fields refreshed, unseen ones are added at the front, and preferences are then
 * saved. An empty list leaves state and preferences untouched, whatever errorDetail holds, and
 * errorDetail is never read.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.Channel
import chat.nco.app.data.net.ServerChannel
import kotlinx.coroutines.flow.update

internal object FetchServerChannelsCallback : (List<ServerChannel>, String?) -> Unit {
    override fun invoke(remoteChannels: List<ServerChannel>, errorDetail: String?) {
        if (remoteChannels.isNotEmpty()) {
            // If the server sends the same id twice, associateBy keeps the last one, so that
            // entry's fields win.
            val remoteById = remoteChannels.associateBy { it.id }
            DemoDataRepository._channels.update { current ->
                // Update already-visible channels with fresh server data
                val updated = current.map { local ->
                    remoteById[local.id]?.let {
                        local.copy(
                            name = it.name,
                            description = it.description,
                            handle = it.handle,
                            followersCount = it.followersCount,
                            isFollowing = it.isFollowing,
                            isOwner = it.isAdmin
                        )
                    } ?: local
                }
                // Put remote channels that are not in the local list yet in front
                val localIds = updated.map { it.id }.toSet()
                // Example: local ids [a, b] and remote ids [b, c] give [c, a, b], where b is
                // refreshed and c is new with placeholder post text and zero unread.
                val newChannels = remoteChannels
                    .filter { it.id !in localIds }
                    .map {
                        Channel(
                            id = it.id,
                            name = it.name,
                            description = it.description,
                            handle = it.handle,
                            followersCount = it.followersCount,
                            isFollowing = it.isFollowing,
                            isOwner = it.isAdmin,
                            lastPostText = "Channel ready",
                            lastPostTime = "Active",
                            unreadCount = 0
                        )
                    }
                // When nothing was added and every refreshed entry equals its old one, the
                // existing list instance is returned as is.
                if (newChannels.isNotEmpty() || updated != current) {
                    newChannels + updated
                } else current
            }
            // Saving happens after every non-empty response, even when the channel list did not
            // change.
            DemoDataRepository.persistPrefs()
        }
    }
}
