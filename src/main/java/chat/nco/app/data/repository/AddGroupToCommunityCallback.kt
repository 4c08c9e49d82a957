/*
 * Applies the server's answer to adding a group to a community. On success the group chat is
 * stored under the final id, that id is attached to the community, state is persisted and onResult
 * gets true. On failure onResult gets false with an error message.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.models.ChatSummary
import kotlinx.coroutines.flow.update

internal class AddGroupToCommunityCallback(
    private val localGroupId: String,
    private val onResult: ((Boolean, String?) -> Unit)?,
    private val groupChat: ChatSummary,
    private val communityId: String,
) : Function3<Boolean, String?, String?, Unit> {
    override fun invoke(success: Boolean, createdConvId: String?, err: String?) {
        if (success) {
            val finalId = createdConvId ?: localGroupId
            DemoDataRepository._chats.update { prev ->
                val newChat = groupChat.copy(id = finalId)
                // Removing any chat with the same id first keeps one entry per id, with the new
                // one at the front.
                listOf(newChat) + prev.filter { it.id != finalId }
            }
            DemoDataRepository._communities.update { list ->
                list.map { comm ->
                    if (comm.id == communityId) {
                        comm.copy(groupIds = comm.groupIds.filter { it != finalId } + finalId)
                    } else {
                        comm
                    }
                }
            }
            DemoDataRepository.persistPrefs()
            onResult?.invoke(true, null)
        } else {
            onResult?.invoke(false, err ?: "Failed to add group to community on server")
        }
    }
}
