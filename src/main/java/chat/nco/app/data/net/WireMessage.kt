package chat.nco.app.data.net

import com.google.gson.Gson

/**
 * Versioned JSON envelope for attachments, locations, live locations and
 * other non-plain-text message kinds.
 */
data class WireMessage(
    val v: Int = 1,
    val kind: String = "text",        // one of the KIND_* constants
    val text: String = "",            // optional caption / fallback
    val name: String? = null,         // attachment filename
    val mime: String? = null,
    val data: String? = null,         // base64 payload (legacy attachments)
    val mediaUrl: String? = null,     // URL of an uploaded file
    // True binary size, independent of base64/url length.
    val fileSize: Long? = null,
    val duration: Int = 0,            // voice seconds
    val lat: Double? = null,
    val lng: Double? = null,
    val liveId: String? = null,
    val liveUntil: Long = 0L,         // epoch ms expiry of live share
    // Shared contact
    val contactName: String? = null,
    val contactPhone: String? = null,
    // For `KIND_DELETE_EVERYONE` / `KIND_EDIT`: the id of the message concerned.
    val targetMessageId: String? = null,
    // For `KIND_STICKER`: the emoji and background colour hex.
    val stickerEmoji: String? = null,
    val stickerBgColor: String? = null,
    val isHd: Boolean = false
) {
    /**
     * Gson omits nulls, but v and kind are never null, so encoded output always passes decode's
     * envelope check.
     */
    fun encode(): String = gson.toJson(this)

    companion object {
        const val KIND_TEXT = "text"
        const val KIND_IMAGE = "image"
        const val KIND_VOICE = "voice"
        const val KIND_AUDIO = "audio"
        const val KIND_GIF = "gif"
        const val KIND_VIDEO = "video"
        const val KIND_DOCUMENT = "document"
        const val KIND_LOCATION = "location"
        const val KIND_LIVE_LOCATION = "live_location"
        const val KIND_LIVE_UPDATE = "live_location_update"
        // Animated emoji stickers.
        const val KIND_STICKER = "sticker"
        // Shared contact card (name + phone).
        const val KIND_CONTACT = "contact"
        // "Delete for everyone" of the message named by targetMessageId.
        const val KIND_DELETE_EVERYONE = "delete_everyone"
        // Edit of an earlier message.
        const val KIND_EDIT = "edit_message"
        // Maximum attachment size in bytes (25 MB).
        const val MAX_FILE_BYTES = 25 * 1024 * 1024

        private val gson = Gson()

        /**
         * Best-effort decode. If [raw] isn't one of our JSON envelopes,
         * falls back to a text-only WireMessage so the UI keeps working.
         */
        fun decode(raw: String): WireMessage {
            val t = raw.trim()
            // Substring check only: any text starting with "{" that contains "kind" and "v" in
            // quotes goes to the JSON parser, and if it is malformed, the placeholder below is
            // returned instead of the text.
            if (!(t.startsWith("{") && t.contains("\"kind\"") && t.contains("\"v\""))) {
                // Non-envelope input is treated as plain text; very long
                // input is cut down to bound its size.
                val safeText = if (raw.length > 64 * 1024) raw.take(1024) else raw
                return WireMessage(text = safeText)
            }
            return try {
                // fromJson may return null, so fall back to an all-default message.
                val parsed = gson.fromJson(t, WireMessage::class.java) ?: WireMessage()
                // Defensive: a blank kind becomes "text".
                val cleanKind = if (parsed.kind.isNotBlank()) parsed.kind else KIND_TEXT
                // Defensive: drop nested envelopes and overlong text.
                val cleanText = if (parsed.text.startsWith("{\"v\":") || parsed.text.length > 64 * 1024) "" else parsed.text
                parsed.copy(kind = cleanKind, text = cleanText)
            } catch (e: Throwable) {
                WireMessage(text = "[Attachment could not be read]")
            }
        }
    }
}
