package chat.nco.app.data.net

/** A peer device on the local network */
data class LocalPeer(
    val userId: String,
    val username: String,
    val phoneNumber: String,
    val ipAddress: String,
    val port: Int,
    val lastSeenMs: Long
)
