/*
 * Rewrites the repository's chat list in one atomic update: it drops stale server groups, overlays
 * server fields onto rows already present, and puts rows for unseen conversations in front. The
 * tombstone set is read once before the update. The set of existing ids is taken inside the update
 * lambda, so a retried update compares against the list it is actually replacing. Preferences are
 * persisted only after the new list is in place.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.net.ServerConversation
import kotlinx.coroutines.flow.update

/**
 * Remote conversation list arrived — merge it into the local rows.
 *
 *   - Server-backed groups that the server no longer lists are dropped.
 *   - Known rows take the server's invitation status, type, title, timestamp
 *     and group-membership metadata; blank server values keep the local ones.
 *   - Conversations not known locally (and not deleted) are added in front.
 */
internal object ServerConversationsMerge : Function1<List<ServerConversation>, Unit> {
    override fun invoke(convList: List<ServerConversation>) {
        // associateBy keeps only the last entry when the server repeats an id.
        val convById = convList.associateBy { it.id }
        // Snapshot tombstones once before merging.
        val tombstones = DemoDataRepository._deletedChatIds.value
        // MutableStateFlow.update may run this lambda more than once under contention, so it has
        // no side effects. Returning current itself when nothing changed avoids emitting a new
        // list.
        DemoDataRepository._chats.update { current ->
            val existingIds = current.map { it.id }.toSet()
            // Only group rows whose id looks server-issued can be removed. Local groups and every
            // one-to-one chat survive even when the server omits them.
            val filteredCurrent = current.filter { existing ->
                if (!existing.isGroup || !DemoDataRepository.looksLikeServerConversation(existing.id)) {
                    return@filter true
                }
                convById.containsKey(existing.id)
            }
            val mergedAll = filteredCurrent.map { chat ->
                val c = convById[chat.id] ?: return@map chat
                // A null or blank server status becomes null, so a local status is cleared rather
                // than kept, unlike the metadata fields below.
                val serverStatus = c.invitationStatus.takeIf { !it.isNullOrBlank() }
                // Only the pending-to-accepted transition replaces the preview text; any other
                // status change leaves lastMessage alone.
                var updated = if (chat.invitationStatus != serverStatus) {
                    chat.copy(
                        invitationStatus = serverStatus,
                        lastMessage = if (chat.invitationStatus == "pending" && serverStatus == "accepted")
                            "Invitation accepted ✓ You can chat now"
                        else
                            chat.lastMessage
                    )
                } else chat
                // Phone and peer user id are filled only when missing locally; a non-blank local
                // value is never overwritten by the server.
                if (updated.phoneNumber.isNullOrBlank() && !c.peerPhone.isNullOrBlank()) {
                    updated = updated.copy(phoneNumber = c.peerPhone)
                }
                if (updated.peerUserId.isNullOrBlank() && !c.peerUserId.isNullOrBlank()) {
                    updated = updated.copy(peerUserId = c.peerUserId)
                }
                // The type flags always follow the server, so a row can switch kind. A type other
                // than group or broadcast sets both flags false.
                val isGroup = c.type == "group"
                val isBroadcast = c.type == "broadcast"
                // When lastMessageAt does not parse to a positive value, whatever createdAt parses
                // to is used, even if that is not positive.
                val serverTs = DemoDataRepository.parseIso8601ToEpochMs(c.lastMessageAt).takeIf { it > 0L }
                    ?: DemoDataRepository.parseIso8601ToEpochMs(c.createdAt)
                // The server's timestamp wins when it is newer than the local one.
                val mergedTs = if (serverTs > updated.lastMessageTimestamp) serverTs else updated.lastMessageTimestamp
                // A new display string is built only when the row had no timestamp. For example,
                // local 0 and server 5000 give formatDisplayTime(5000). Otherwise the local text
                // stands unless it is blank or "Active", in which case the copy below formats
                // mergedTs.
                val mergedTime = if (updated.lastMessageTimestamp == 0L && serverTs > 0L) {
                    DemoDataRepository.formatDisplayTime(serverTs)
                } else {
                    updated.lastMessageTime
                }
                // The metadata fields keep their local value when the server's is null or blank.
                // memberCount keeps the local value unless the server's count is positive.
                updated.copy(
                    // A blank server title keeps the local title.
                    title = c.title.takeIf { !it.isNullOrBlank() } ?: updated.title,
                    isGroup = isGroup,
                    isBroadcast = isBroadcast,
                    lastMessageTimestamp = mergedTs,
                    lastMessageTime = if (mergedTime.isNullOrBlank() || mergedTime == "Active")
                        DemoDataRepository.formatDisplayTime(mergedTs) else mergedTime,
                    // New group-membership metadata from the server
                    role = c.role.takeIf { !it.isNullOrBlank() } ?: updated.role,
                    memberStatus = c.status.takeIf { !it.isNullOrBlank() } ?: updated.memberStatus,
                    memberCount = if (c.memberCount > 0) c.memberCount else updated.memberCount,
                    description = c.description.takeIf { it.isNullOrBlank() == false } ?: updated.description,
                    createdBy = c.createdBy.takeIf { !it.isNullOrBlank() } ?: updated.createdBy,
                )
            }
            // New rows are ids absent at the start of this update and not tombstoned, so a chat
            // deleted locally is not revived by a server list that still carries it.
            val added = convList
                .filter { it.id !in existingIds && it.id !in tombstones }
                .map { c ->
                    val isGroup = c.type == "group"
                    val isBroadcast = c.type == "broadcast"
                    val isPending = c.invitationStatus == "pending"
                    // Checks run in order group, broadcast, pending, so a pending group still
                    // shows the group text.
                    val defaultMsg = when {
                        isGroup -> "Group conversation ready 👥"
                        isBroadcast -> "Broadcast list ready 📢"
                        isPending -> "Invitation sent · waiting for acceptance"
                        else -> "Conversation ready"
                    }
                    // Use the server's lastMessageAt, falling back to createdAt.
                    val serverTs = DemoDataRepository.parseIso8601ToEpochMs(c.lastMessageAt).takeIf { it > 0L }
                        ?: DemoDataRepository.parseIso8601ToEpochMs(c.createdAt)
                    // Unlike merged rows, role, status, description and createdBy are copied as
                    // given, blanks included. "Active" marks rows with no positive timestamp.
                    ChatSummary(
                        id = c.id,
                        title = c.title,
                        phoneNumber = c.peerPhone?.takeIf { it.isNotBlank() },
                        isGroup = isGroup,
                        isBroadcast = isBroadcast,
                        lastMessage = defaultMsg,
                        lastMessageTime = if (serverTs > 0L) DemoDataRepository.formatDisplayTime(serverTs) else "Active",
                        lastMessageTimestamp = serverTs,
                        deliveryState = DeliveryState.READ,
                        invitationStatus = c.invitationStatus?.takeIf { it.isNotBlank() },
                        peerUserId = c.peerUserId?.takeIf { it.isNotBlank() },
                        role = c.role,
                        memberStatus = c.status,
                        memberCount = c.memberCount,
                        description = c.description,
                        createdBy = c.createdBy,
                    )
                }
            // Newly-added rows come first.
            if (added.isNotEmpty() || mergedAll != current) added + mergedAll else current
        }
        // Runs on every call, even when the list came back unchanged.
        DemoDataRepository.persistPrefs()
    }
}
