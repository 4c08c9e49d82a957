/*
 * Records the user joining one community's group in the demo repository, then passes that group's
 * id to the chat-opening callback.
 */
package chat.nco.app.ui.screens.communities

import chat.nco.app.data.models.Community
import chat.nco.app.data.repository.DemoDataRepository

class CommunityGroupJoinAction(
    private val community: Community,
    private val groupId: String,
    private val onChatClick: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Joining runs first, so the repository already holds the membership when onChatClick is
        // called.
        DemoDataRepository.joinCommunityGroup(community.id, groupId)
        onChatClick(groupId)
    }
}
