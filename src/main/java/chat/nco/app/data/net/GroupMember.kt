package chat.nco.app.data.net

/** A single member of a group, with role and status */
data class GroupMember(
    val userId: String,
    val username: String,
    val phoneNumber: String = "",
    val role: String = "member",
    val status: String = "active",
    val joinedAt: String = ""
)
