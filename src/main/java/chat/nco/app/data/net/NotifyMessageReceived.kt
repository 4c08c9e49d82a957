package chat.nco.app.data.net

/** Dispatches an incoming decoded message event to registered listeners. */
internal suspend fun notifyMessageReceived(
    msgId:       String,
    convId:      String,
    senderId:    String,
    senderName:  String,
    decodedText: String,
    contentType: String,
    sentAt:      String,
) {
    // Fields go to the constructor in parameter order, and nothing is delivered when no listener
    // is registered.
    GapporaLiveClient.onMessageReceived?.invoke(
        LiveIncomingMessage(msgId, convId, senderId, senderName, decodedText, contentType, sentAt)
    )
}
