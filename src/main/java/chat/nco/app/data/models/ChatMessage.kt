package chat.nco.app.data.models

/**
 * One class covers every message type, so each field applies only to the types its comment names
 * and keeps its default otherwise; text is still required for every type. Equality spans every
 * field, so edits, stars or reaction counts yield an unequal copy. disappearingHours stays 24 even
 * when isDisappearing is false.
 */
data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val senderName: String,
    val isFromMe: Boolean,
    val messageType: MessageType = MessageType.TEXT,
    val text: String,
    val voiceDurationSec: Int = 0,
    // STICKER
    val stickerEmoji: String? = null,
    val stickerCaption: String? = null,
    val stickerBgColor: String? = null,
    // IMAGE/VIDEO/AUDIO/FILE
    val mediaUrl: String? = null,
    val timestamp: String,
    val timestampMs: Long = 0L,
    val deliveryState: DeliveryState = DeliveryState.DELIVERED,
    // Disappearing-message metadata.
    val isDisappearing: Boolean = false,
    val disappearingHours: Int = 24,
    // Emoji reaction tallies ({"👍": 2, "❤️": 1}).
    val reactions: Map<String, Int> = emptyMap(),
    // Quoted message.
    val replyTo: QuotedMessage? = null,
    // "Forwarded" marker.
    val isForwarded: Boolean = false,
    // IMAGE/VIDEO/AUDIO/FILE — original filename + MIME type.
    val mediaName: String? = null,
    val mediaMime: String? = null,
    // LOCATION / LIVE_LOCATION
    val latitude: Double? = null,
    val longitude: Double? = null,
    val liveLocationId: String? = null,
    val liveUntilMs: Long = 0L,
    // CONTACT
    val contactName: String? = null,
    val contactPhone: String? = null,
    // Translation sub-text.
    val translatedText: String? = null,
    val translatedFrom: String? = null,
    // Edited label.
    val isEdited: Boolean = false,
    // "This message was deleted" tombstone.
    val isDeletedForEveryone: Boolean = false,
    // HD photo flag + star/favorite state.
    val isHd: Boolean = false,
    val isStarred: Boolean = false
)
