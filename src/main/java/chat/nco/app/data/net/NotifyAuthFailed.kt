package chat.nco.app.data.net

/** Notifies listeners that authentication failed. */
internal suspend fun notifyAuthFailed() {
    // With no listener registered, the failure is dropped and nothing else reacts.
    GapporaLiveClient.onAuthFailed?.invoke()
}
