package chat.nco.app.data.net

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * JSON → model converters used by [GapporaLiveClient]. They read the keys the server's callback
 * classes beside them read; a missing or JSON-null key gets the same default there.
 */
private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
private fun JsonObject.int(key: String): Int? = get(key)?.takeIf { !it.isJsonNull }?.asInt
private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { !it.isJsonNull }?.asBoolean

internal fun JsonObject.toServerChannel(): ServerChannel = ServerChannel(
    id = str("id") ?: "",
    name = str("name") ?: "",
    handle = str("handle") ?: "",
    description = str("description") ?: "",
    avatarUrl = str("avatar_url") ?: "",
    createdBy = str("created_by") ?: "",
    followersCount = int("followers_count") ?: 0,
    isFollowing = bool("is_following") ?: false,
    // Use is_owner when present, otherwise fall back to is_admin.
    isAdmin = bool("is_owner") ?: bool("is_admin") ?: false,
    createdAt = str("created_at") ?: "",
)

internal fun JsonObject.toServerChannelPost(): ServerChannelPost = ServerChannelPost(
    id = str("id") ?: "",
    channelId = str("channel_id") ?: "",
    authorUserId = str("author_user_id") ?: "",
    authorName = str("author_name") ?: "Admin",
    content = str("text") ?: str("content") ?: "",
    mediaUrl = str("media_url") ?: "",
    mediaType = str("media_type") ?: "",
    reactions = get("reactions")?.takeIf { !it.isJsonNull }?.asJsonObject?.entrySet()?.associate { (emoji, count) -> emoji to count.asInt } ?: emptyMap(),
    createdAt = str("created_at") ?: "",
)

internal fun JsonObject.toServerSharedSpace(): ServerSharedSpace {
    // Groups may come under "linked_groups" or "groups"
    val groupsArr = get("linked_groups")?.takeIf { !it.isJsonNull }?.asJsonArray
        ?: get("groups")?.takeIf { !it.isJsonNull }?.asJsonArray
    val groups = groupsArr?.mapNotNull { el ->
        val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        ServerConversation(
            o.str("conversation_id") ?: o.str("id") ?: "", o.str("title") ?: "Group", "",
            type = "group", role = o.str("role") ?: "member", status = "active", memberCount = o.int("member_count") ?: 1
        )
    } ?: emptyList()
    return ServerSharedSpace(
        id = str("id") ?: "",
        name = str("title") ?: str("name") ?: "",
        description = str("description") ?: "",
        ownerId = str("owner_user_id") ?: str("owner_id") ?: "",
        announcementsConversationId = str("announcements_conversation_id") ?: "",
        groups = groups,
        isOwner = bool("is_owner") ?: false,
        totalMembers = int("member_count") ?: 1,
    )
}

internal fun JsonObject.toGroupDetails(): GroupDetails = GroupDetails(
    id = str("id") ?: "",
    title = str("title") ?: "",
    description = str("description") ?: "",
    type = str("type") ?: "group",
    role = str("role") ?: "member",
    status = str("status") ?: "active",
    createdBy = str("created_by") ?: "",
    avatarUrl = str("avatar_url") ?: "",
    createdAt = str("created_at") ?: "",
    memberCount = int("member_count") ?: 0,
    members = get("members")?.takeIf { !it.isJsonNull }?.asJsonArray?.mapNotNull { el ->
        val m = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        GroupMember(
            userId = m.str("user_id") ?: return@mapNotNull null,
            username = m.str("username") ?: "",
            phoneNumber = m.str("phone_number") ?: "",
            role = m.str("role") ?: "member",
            status = m.str("status") ?: "active",
            joinedAt = m.str("joined_at") ?: "",
        )
    } ?: emptyList(),
)

/** Entries that are not objects or have no id are skipped (null). */
internal fun JsonElement.toServerStatusItem(): ServerStatusItem? {
    val o = takeIf { it.isJsonObject }?.asJsonObject ?: return null
    return ServerStatusItem(
        id = o.str("id") ?: return null,
        userId = o.str("user_id") ?: "",
        username = o.str("username") ?: "User",
        contentType = o.str("content_type") ?: "text",
        caption = o.str("caption") ?: "",
        mediaUrl = o.str("media_url") ?: "",
        mediaId = o.str("media_id"),
        backgroundColor = o.str("background_color") ?: "#059669",
        privacyScope = o.str("privacy_scope") ?: "all_contacts",
        createdAt = o.str("created_at") ?: "",
        expiresAt = o.str("expires_at") ?: "",
        viewCount = o.int("view_count") ?: 0,
        hasViewed = o.bool("has_viewed") ?: false,
    )
}

/** Groups that are not objects or have no user id are skipped (null). */
internal fun JsonElement.toServerContactStatusGroup(): ServerContactStatusGroup? {
    val o = takeIf { it.isJsonObject }?.asJsonObject ?: return null
    return ServerContactStatusGroup(
        userId = o.str("user_id") ?: return null,
        username = o.str("username") ?: "User",
        hasUnseen = o.bool("has_unseen") ?: false,
        isMuted = o.bool("is_muted") ?: false,
        statuses = o.get("statuses")?.takeIf { !it.isJsonNull }?.asJsonArray?.mapNotNull { it.toServerStatusItem() } ?: emptyList(),
        lastUpdate = o.str("last_update") ?: "",
    )
}
