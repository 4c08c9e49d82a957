/*
 * Immutable channel value; every field except id, name and handle has a default, so an instance
 * can be built from partial data.
 */
package chat.nco.app.data.net

data class ServerChannel(
    val id: String,
    val name: String,
    val handle: String,
    val description: String = "",
    val avatarUrl: String = "",
    val createdBy: String = "",
    val followersCount: Int = 0,
    val isFollowing: Boolean = false,
    val isAdmin: Boolean = false,
    val createdAt: String = "",
)
