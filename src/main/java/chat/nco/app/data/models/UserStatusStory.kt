/*
 * Holds one user's status story: the author's identity, text or media content, creation and expiry
 * times, and view and mute state.
 */
package chat.nco.app.data.models

/**
 * Times are kept both as strings and as epoch milliseconds, and the millisecond fields default to
 * 0 when not given.
 */
data class UserStatusStory(
    val id: String,
    val userId: String,
    val username: String,
    val userDisplayName: String,
    val avatarUrl: String? = null,
    val contentType: String = "text",
    val caption: String,
    val mediaUrl: String? = null,
    val backgroundColorHex: String = "#059669",
    val createdAt: String,
    val expiresAt: String,
    val viewCount: Int = 0,
    val isSeen: Boolean = false,
    val isMuted: Boolean = false,
    val createdAtEpochMs: Long = 0L,
    val expiresAtEpochMs: Long = 0L,
    val phoneNumber: String = ""
)
