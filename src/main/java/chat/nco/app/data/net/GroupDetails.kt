/*
 * Describes a group's metadata and members; only id and title are required, and memberCount is
 * stored apart from the members list.
 */
package chat.nco.app.data.net

data class GroupDetails(
    val id: String,
    val title: String,
    val description: String = "",
    val type: String = "group",
    val role: String = "member",
    val status: String = "active",
    val createdBy: String = "",
    val avatarUrl: String = "",
    val createdAt: String = "",
    val memberCount: Int = 0,
    val members: List<GroupMember> = emptyList(),
)
