/*
 * Closes the member action dialog and clears the chosen member, as a no-argument callback that
 * resets both shared Compose states.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

import chat.nco.app.data.net.GroupMember

private class DismissMemberAction(
    private val showMemberActionDialog: MutableState<Boolean>,
    private val selectedMemberForAction: MutableState<GroupMember?>,
) : () -> Unit {
    override fun invoke() {
        showMemberActionDialog.value = false
        selectedMemberForAction.value = null
    }
}
