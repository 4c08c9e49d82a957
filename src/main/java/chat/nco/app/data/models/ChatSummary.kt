/*
 * Holds the data one chat row needs as an immutable data class: a chat id and title, flags for the
 * chat's kind and state, and last-message details. Role and membership are plain strings, and the
 * computed properties below test them against exact literals instead of storing separate flags.
 */
package chat.nco.app.data.models

/**
 * Unified chat data structure.
 */
data class ChatSummary(
    val id: String,
    val title: String,
    val phoneNumber: String? = null,
    val isOfficial: Boolean = false,
    val isGroup: Boolean = false,
    val isBroadcast: Boolean = false,
    val isCommunity: Boolean = false,
    val avatarUrl: String? = null,
    val lastMessage: String = "",
    val lastMessageTime: String = "",
    val lastMessageTimestamp: Long = 0L,
    val unreadCount: Int = 0,
    val deliveryState: DeliveryState = DeliveryState.READ,
    val isPinned: Boolean = false,
    val pinTimestamp: Long = 0L,
    val isLocked: Boolean = false,
    val isArchived: Boolean = false,
    val isMuted: Boolean = false,
    val isBlocked: Boolean = false,
    val invitationStatus: String? = null,
    val peerUserId: String? = null,
    val role: String = "member",          // "admin" or "member"
    val memberStatus: String = "active",  // "active", "removed", "left"
    val memberCount: Int = 1,
    val description: String = "",
    val createdBy: String? = null
) {
    /**
     * This is computed from memberStatus on each read, so it matches only the exact lowercase
     * literal; a value such as "Removed" gives false.
     */
    val isRemoved: Boolean get() = memberStatus == "removed"
    val isLeft: Boolean get() = memberStatus == "left"
    /**
     * Because role defaults to "member", isAdmin stays false unless role is set to exactly
     * "admin".
     */
    val isAdmin: Boolean get() = role == "admin"
}
