package chat.nco.app.data.net

/** Payload envelope for local messaging */
data class LocalMessageEnvelope(
    val type: String = "MESSAGE",
    val id: String,
    val conversationId: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val senderPhone: String = "",
    val text: String = "",
    val contentType: String = "text",
    val wirePayload: String = "",
    val timestampMs: Long = System.currentTimeMillis()
)
