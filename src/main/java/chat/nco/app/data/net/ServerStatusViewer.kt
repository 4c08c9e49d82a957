package chat.nco.app.data.net

/** One viewer row in a server status. */
data class ServerStatusViewer(
    val userId: String,
    val username: String,
    val viewedAt: String
)
