package chat.nco.app.data.net

/** Dispatches a removed status to registered listeners. */
internal suspend fun notifyStatusDeleted(statusId: String, authorId: String) {
    // Both IDs pass straight through, and are dropped when no listener exists.
    GapporaLiveClient.onStatusDeleted?.invoke(statusId, authorId)
}
