/*
 * After the server confirms a reaction, toggles it on the cached channel post, persists the change
 * and reports the result.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.ChannelPost

class ReactToChannelPostHandler(
    private val channelId: String,
    private val current: List<ChannelPost>,
    private val onResult: ((Boolean, String?) -> Unit)?,
    private val postId: String,
    private val emoji: String,
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        if (success) {
            val updated = DemoDataRepository._channelPosts.value[channelId]?.map {
                if (it.id == postId) {
                    val m = it.reactions.toMutableMap()
                    // The toggle removes the emoji entirely when its count is positive, so 3
                    // becomes absent; a missing or zero count becomes 1.
                    if ((m[emoji] ?: 0) > 0) m.remove(emoji) else m[emoji] = 1
                    it.copy(reactions = m)
                } else it
            } ?: current
            DemoDataRepository._channelPosts.value = DemoDataRepository._channelPosts.value + (channelId to updated)
            DemoDataRepository.persistPrefs()
            onResult?.invoke(true, null)
        } else {
            onResult?.invoke(false, error ?: "Reaction failed")
        }
    }
}
