/*
 * Switches a group member between the admin and member roles through the demo repository. It
 * reloads the group details only when the update reports success, and closes the member action
 * dialog either way.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

import chat.nco.app.data.net.GroupDetails
import chat.nco.app.data.net.GroupMember
import chat.nco.app.data.repository.DemoDataRepository

private class MemberRoleChange(
    private val isTargetAdmin: Boolean,
    private val groupId: String,
    private val member: GroupMember,
    private val isLoading: MutableState<Boolean>,
    private val groupDetails: MutableState<GroupDetails?>,
    private val showMemberActionDialog: MutableState<Boolean>,
    private val selectedMemberForAction: MutableState<GroupMember?>,
) : () -> Unit {
    override fun invoke() {
        // Admins are demoted to members, everyone else is promoted to admin.
        val role = if (isTargetAdmin) "member" else "admin"
        DemoDataRepository.updateGroupMemberRole(
            groupId,
            member.userId,
            role,
        ) { success ->
            if (success) {
                // On failure nothing is reloaded, so the shown details keep the old role.
                refreshDetails(groupId, isLoading, groupDetails)
            }
        }
        // Runs right after the request is issued, so the dialog closes and the selection clears
        // whether or not the update succeeds.
        showMemberActionDialog.value = false
        selectedMemberForAction.value = null
    }
}
