package chat.nco.app.ui.screens.communities

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.Community
import chat.nco.app.data.repository.DemoDataRepository

/** The message that shares a community; chats turn its link into a join bubble. */
internal fun communityInviteText(community: Community): String =
    "👥 Join the '${community.name}' community: https://linkwave.example/invite/community/${community.id}"

/**
 * Share list row: the community's text goes into the chat tapped (named community by the row),
 * then the share dialog closes.
 */
internal class ShareCommunityClick(
    private val community: ChatSummary,
    private val shareText: String,
    private val context: Context,
    private val activeCommunityForShare: MutableState<Community?>,
) : () -> Unit {
    override fun invoke() {
        DemoDataRepository.sendMessage(community.id, shareText)
        Toast.makeText(context, "Shared with ${community.title}", Toast.LENGTH_SHORT).show()
        activeCommunityForShare.value = null
    }
}

/** Add-member list row: the invitation goes to that contact's chat, then the dialog closes. */
internal class CommunityClickAction(
    private val item: ChatSummary,
    private val inviteText: String,
    private val context: Context,
    private val activeCommunityForAddMember: MutableState<Community?>,
) : () -> Unit {
    override fun invoke() {
        DemoDataRepository.sendMessage(item.id, inviteText)
        Toast.makeText(context, "Invitation sent to ${item.title}", Toast.LENGTH_SHORT).show()
        activeCommunityForAddMember.value = null
    }
}
