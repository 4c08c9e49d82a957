/*
 * Handles the server's reply to a channel post. On success it inserts the post into the cached
 * channel posts, updates the channel preview, persists and reports success. On failure it reports
 * the error.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.ChannelPost
import chat.nco.app.data.net.ServerChannelPost
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PostToChannelHandler(
    private val channelId: String,
    private val onResult: ((Boolean, String?) -> Unit)?,
    private val trimmed: String,
) : (ServerChannelPost?, String?) -> Unit {
    override fun invoke(serverPost: ServerChannelPost?, err: String?) {
        if (serverPost != null) {
            // The timestamp is the device's local time when the reply arrives, formatted like 3:07
            // PM, not a time supplied by the server.
            val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault())
                .format(Date())
            val post = ChannelPost(
                id = serverPost.id,
                channelId = channelId,
                text = serverPost.content,
                mediaUrl = serverPost.mediaUrl.takeIf { it.isNotBlank() },
                timestamp = timeFmt,
                reactions = serverPost.reactions,
            )
            val current = DemoDataRepository._channelPosts.value[channelId] ?: emptyList()
            // The new post goes first, and any cached post with the same id is dropped, so a
            // repeated reply does not duplicate it.
            DemoDataRepository._channelPosts.value = DemoDataRepository._channelPosts.value + (channelId to (listOf(post) + current.filter { it.id != post.id }))
            DemoDataRepository._channels.value = DemoDataRepository._channels.value.map {
                // The preview uses the locally trimmed text rather than the server's content.
                if (it.id == channelId) it.copy(
                    lastPostText = trimmed,
                    lastPostTime = timeFmt,
                ) else it
            }
            DemoDataRepository.persistPrefs()
            onResult?.invoke(true, null)
        } else {
            // When the server gives no error text, the caller still gets a non-null message.
            onResult?.invoke(false, err ?: "Failed to post")
        }
    }
}
