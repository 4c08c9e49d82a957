/*
 * Final step of community creation, once the server space exists. It swaps the local community,
 * announcement chat and group chat ids for server ones, persists prefs, and reports success to
 * onResult whether or not gSuccess holds.
 */
package chat.nco.app.data.repository

import kotlinx.coroutines.flow.update

internal class CommunityGroupCreatedCallback(
    private val defaultGroupId: String,
    private val onResult: ((Boolean, String?) -> Unit)?,
    private val commId: String,
    private val serverId: String,
    private val serverAnnId: String,
    private val announceId: String
) : Function3<Boolean, String?, String?, Unit> {
    override fun invoke(gSuccess: Boolean, createdGroupId: String?, createdGroupName: String?) {
        // The server group id is used only on success with a non-blank id. Otherwise
        // defaultGroupId stays, e.g. (true, "") keeps the default.
        val effectiveGroupId = if (gSuccess && !createdGroupId.isNullOrBlank()) createdGroupId else defaultGroupId

        // Update community with server IDs + group ID from server
        DemoDataRepository._communities.update { list ->
            list.map { c ->
                if (c.id != commId) return@map c
                // Only the community matching commId is rewritten, and its groupIds becomes a
                // single-entry list.
                c.copy(
                    id = serverId,
                    announcementsChatId = serverAnnId,
                    groupIds = listOf(effectiveGroupId)
                )
            }
        }
        // Update conversation IDs in the _chats list directly
        DemoDataRepository._chats.update { list ->
            list.map { c ->
                when (c.id) {
                    // Checked before defaultGroupId, so if both ids were equal the announcement
                    // mapping would win.
                    announceId -> c.copy(id = serverAnnId)
                    defaultGroupId -> {
                        // When effectiveGroupId fell back to defaultGroupId, this copy keeps the
                        // same id.
                        c.copy(id = effectiveGroupId)
                    }
                    else -> c
                }
            }
        }
        DemoDataRepository.persistPrefs()
        onResult?.invoke(true, null)
    }
}
