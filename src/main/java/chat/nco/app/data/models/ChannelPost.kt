/*
 * Immutable value for one channel post; unset fields default to no media, one view, no reactions
 * and an admin author.
 */
package chat.nco.app.data.models

data class ChannelPost(
    val id: String,
    val channelId: String,
    val text: String,
    val mediaUrl: String? = null,
    val timestamp: String,
    val views: Int = 1,
    val reactions: Map<String, Int> = emptyMap(),
    val isFromAdmin: Boolean = true
)
