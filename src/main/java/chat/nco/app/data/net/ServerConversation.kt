/*
 * Immutable server conversation record; only id, title and invitationStatus must be given.
 */
package chat.nco.app.data.net

/**
 * Defaults describe a direct, active conversation with one member whose role is member.
 */
data class ServerConversation(
    val id: String,
    val title: String,
    val invitationStatus: String,
    val peerPhone: String = "",
    val peerUserId: String = "",
    val type: String = "direct",
    val role: String = "member",
    val status: String = "active",
    val description: String = "",
    val avatarUrl: String = "",
    val createdBy: String = "",
    val memberCount: Int = 1,
    val lastMessageAt: String = "",
    val createdAt: String = "",
)
