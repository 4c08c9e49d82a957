/*
 * Quoted message data; isPrivateReply defaults to false and sourceGroupName to null.
 */
package chat.nco.app.data.models

data class QuotedMessage(
    val messageId: String,
    val senderName: String,
    val text: String,
    val isPrivateReply: Boolean = false,
    val sourceGroupName: String? = null
)
