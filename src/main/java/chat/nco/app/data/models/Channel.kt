/*
 * Channel summary with follow state and a latest-post preview; fields left unset default to
 * unverified, one follower and no unread posts.
 */
package chat.nco.app.data.models

data class Channel(
    val id: String,
    val name: String,
    val description: String,
    val handle: String,
    val avatarUrl: String? = null,
    val isVerified: Boolean = false,
    val followersCount: Int = 1,
    val isFollowing: Boolean = false,
    val isOwner: Boolean = false,
    val lastPostText: String = "",
    val lastPostTime: String = "",
    val unreadCount: Int = 0
)
