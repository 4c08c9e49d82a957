package chat.nco.app.data.net

/** Dispatches a newly published channel post to registered listeners. */
internal suspend fun notifyChannelPostReceived(post: ServerChannelPost) {
    // If no listener is set, the post is discarded without error.
    GapporaLiveClient.onChannelPostReceived?.invoke(post)
}
