/*
 * Dismiss action for the create-community dialog; it only hides it, leaving typed name and
 * description intact.
 */
package chat.nco.app.ui.screens.communities

import androidx.compose.runtime.MutableState

internal class CancelCreateCommunityAction(
    private val showCreateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreateDialog.value = false
    }
}
