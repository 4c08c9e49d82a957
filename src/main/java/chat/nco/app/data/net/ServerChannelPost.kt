/*
 * Immutable channel post whose reactions map each key to an Int count; author name, media and
 * reactions default to empty.
 */
package chat.nco.app.data.net

data class ServerChannelPost(
    val id: String,
    val channelId: String,
    val authorUserId: String,
    val authorName: String = "",
    val content: String,
    val mediaUrl: String = "",
    val mediaType: String = "",
    val reactions: Map<String, Int> = emptyMap(),
    val createdAt: String = "",
)
