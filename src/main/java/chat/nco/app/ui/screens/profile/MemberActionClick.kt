/*
 * Click handler for a member row: it records which member was tapped, then opens the member-action
 * dialog.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState
import chat.nco.app.data.net.GroupMember

class MemberActionClick(private val member: GroupMember?, private val selectedMemberForActionDelegate: MutableState<GroupMember?>, private val showMemberActionDialogDelegate: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // The member is stored before the dialog flag is set. A null member is stored as is,
        // replacing any earlier selection.
        selectedMemberForActionDelegate.setValue(member)
        showMemberActionDialogDelegate.setValue(true)
    }
}
