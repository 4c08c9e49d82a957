/*
 * Invoking this action hides the help guide dialog by clearing its shared Boolean state.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class ChatsScreenHideHelpGuideAction(
    private val showHelpGuideDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showHelpGuideDialog.value = false
    }
}
