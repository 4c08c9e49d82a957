/*
 * Passes a message ID and its new status to the live client's status-update callback.
 */
package chat.nco.app.data.net

internal suspend fun notifyMessageStatusUpdate(msgId: String, status: String) {
    // Does nothing while no callback is registered.
    GapporaLiveClient.onMessageStatusUpdate?.invoke(msgId, status)
}
