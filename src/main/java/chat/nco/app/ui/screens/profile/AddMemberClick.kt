/*
 * Click handler for the Add button: it clears any earlier member selection, then opens the
 * add-member dialog so the dialog starts with nothing picked.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState
import kotlin.collections.emptySet

class AddMemberClick(private val selectedMemberUserIdsDelegate: MutableState<Set<String>>, private val showAddMemberDialogDelegate: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        selectedMemberUserIdsDelegate.setValue(emptySet<String>())
        showAddMemberDialogDelegate.setValue(true)
    }
}
