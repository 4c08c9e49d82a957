package chat.nco.app.data.net

/** Dispatches a newly created status to registered listeners. */
internal suspend fun notifyStatusPosted(statusItem: ServerStatusItem) {
    // Without a registered listener, the new status is ignored.
    GapporaLiveClient.onStatusPosted?.invoke(statusItem)
}
