/*
 * Invoking it sets the caller's flag false, hiding the new-group dialog; no other state changes.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class NewGroupDismissAction(private val showNewGroupDialog: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        showNewGroupDialog.value = false
    }
}
