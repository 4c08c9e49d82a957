/*
 * Groups one user's status items with unseen and muted flags; every field except userId and
 * username has a default.
 */
package chat.nco.app.data.net

data class ServerContactStatusGroup(
    val userId: String,
    val username: String,
    val hasUnseen: Boolean = false,
    val isMuted: Boolean = false,
    val statuses: List<ServerStatusItem> = emptyList(),
    val lastUpdate: String = "",
)
