/*
 * A no-argument callback that closes the new-group dialog by clearing the caller's shared flag.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class NewGroupCancelAction(private val showNewGroupDialog: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        showNewGroupDialog.value = false
    }
}
