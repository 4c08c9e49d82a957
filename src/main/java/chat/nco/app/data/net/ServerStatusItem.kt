/*
 * Immutable status post record from the server; only mediaId is nullable, and other omitted fields
 * take defaults.
 */
package chat.nco.app.data.net

/**
 * An item built without view fields is unviewed, with zero views.
 */
data class ServerStatusItem(
    val id: String,
    val userId: String,
    val username: String,
    val contentType: String,
    val caption: String,
    val mediaUrl: String = "",
    val mediaId: String? = null,
    val backgroundColor: String = "#059669",
    val privacyScope: String = "all_contacts",
    val createdAt: String = "",
    val expiresAt: String = "",
    val viewCount: Int = 0,
    val hasViewed: Boolean = false,
)
