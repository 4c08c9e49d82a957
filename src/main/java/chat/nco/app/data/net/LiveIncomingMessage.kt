package chat.nco.app.data.net

/**
 * A live message received from a peer.
 */
data class LiveIncomingMessage(
    val messageId: String,
    val conversationId: String,
    val senderUserId: String,
    val senderName: String,
    val text: String,
    val contentType: String,
    val sentAt: String
)
