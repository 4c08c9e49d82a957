/*
 * Holds one community: its announcements chat id and group ids, defaulting to no groups, one
 * member and the owner flag set true.
 */
package chat.nco.app.data.models

data class Community(
    val id: String,
    val name: String,
    val description: String,
    val iconEmoji: String = "👥",
    val avatarUrl: String? = null,
    val announcementsChatId: String,
    val groupIds: List<String> = emptyList(),
    val totalMembers: Int = 1,
    val createdAt: String,
    val isOwner: Boolean = true
)
