/*
 * Turns a Join tap into a repository request to join a group by link, passing a completion
 * callback built from the same context, navigation lambda and id.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context

import chat.nco.app.data.repository.DemoDataRepository

/** Join button → `DemoDataRepository.joinGroupViaLink`. */
internal class GroupInviteJoinAction(
    private val grpId: String,
    private val context: Context,
    private val onNavigateToGroup: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        DemoDataRepository.joinGroupViaLink(grpId, GroupInviteJoinCallback(context, onNavigateToGroup, grpId))
    }
}
