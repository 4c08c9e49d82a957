/*
 * Holds a contact's profile and per-contact flags; blocked, locked and muted default to false,
 * while safety number and mutual group count have fixed defaults.
 */
package chat.nco.app.data.models

data class ContactProfileInfo(
    val id: String,
    val name: String,
    val phoneNumber: String,
    val bio: String,
    val avatarUrl: String? = null,
    val isBlocked: Boolean = false,
    val isLocked: Boolean = false,
    val isMuted: Boolean = false,
    val safetyNumber: String = "4810-9281-2940-1940-5829-1049",
    val mutualGroupsCount: Int = 2
)
