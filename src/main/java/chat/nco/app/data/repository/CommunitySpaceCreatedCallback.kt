/*
 * Handles the server reply to creating a community space. On success it chains a second server
 * call that adds the community's general group. CommunityGroupCreatedCallback then rewrites the
 * local ids and reports to onResult. On failure onResult gets false at once.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.ServerSharedSpace

internal class CommunitySpaceCreatedCallback(
    private val title: String,
    private val onResult: ((Boolean, String?) -> Unit)?,
    private val defaultGroupId: String,
    private val commId: String,
    private val announceId: String
) : Function2<ServerSharedSpace?, String?, Unit> {
    override fun invoke(serverSpace: ServerSharedSpace?, err: String?) {
        if (serverSpace != null) {
            val serverId = serverSpace.id
            // A blank announcements id is replaced with one built from the space id, e.g. space
            // "s1" gives "chat-ann-s1".
            val serverAnnId = serverSpace.announcementsConversationId.ifBlank { "chat-ann-$serverId" }
            val generalName = "$title · General Chat 💬"
            GapporaLiveClient.addCommunityGroup(
                spaceId = serverId,
                conversationId = "",
                groupTitle = generalName,
                onComplete = CommunityGroupCreatedCallback(
                    defaultGroupId = defaultGroupId,
                    onResult = onResult,
                    commId = commId,
                    serverId = serverId,
                    serverAnnId = serverAnnId,
                    announceId = announceId
                )
            )
        } else {
            // If err is null, the message says the community exists locally and is waiting to
            // sync.
            onResult?.invoke(false, err ?: "Created locally; server sync pending")
        }
    }
}
