/*
 * Immutable record of a pending conversation invitation, naming its inviter and creation time.
 */
package chat.nco.app.data.net

data class PendingInvitation(
    val id: String,
    val conversationId: String,
    val title: String,
    val description: String,
    val inviterUsername: String,
    val createdAt: String,
)
