/*
 * Immutable shared-space record holding its conversations as ServerConversation groups; it
 * defaults to no groups and one member.
 */
package chat.nco.app.data.net

data class ServerSharedSpace(
    val id: String,
    val name: String,
    val description: String = "",
    val ownerId: String = "",
    val announcementsConversationId: String = "",
    val groups: List<ServerConversation> = emptyList(),
    val isOwner: Boolean = false,
    val totalMembers: Int = 1,
)
