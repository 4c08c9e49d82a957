/*
 * On a successful unlink, drops the conversation id from the matching community's group list,
 * persists and reports success; otherwise it reports the error.
 */
package chat.nco.app.data.repository

import kotlinx.coroutines.flow.update

class RemoveGroupFromCommunityHandler(
    private val onResult: ((Boolean, String?) -> Unit)?,
    private val communityId: String,
    private val conversationId: String,
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, err: String?) {
        if (success) {
            // update does an atomic read-modify-write on the state flow, and other communities
            // pass through unchanged.
            DemoDataRepository._communities.update { list -> list.map { if (it.id == communityId) it.copy(groupIds = it.groupIds.filter { gid -> gid != conversationId }) else it } }
            DemoDataRepository.persistPrefs()
            onResult?.invoke(true, null)
        } else onResult?.invoke(false, err ?: "Failed to unlink group")
    }
}
