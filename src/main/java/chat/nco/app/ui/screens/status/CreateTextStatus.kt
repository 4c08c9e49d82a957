/*
 * Returns a click handler that sets the status mode to text, then opens the create dialog.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

private fun CreateTextStatus(
    statusMode: MutableState<String>,
    showCreateDialog: MutableState<Boolean>
): () -> Unit = {
    statusMode.value = "text"
    showCreateDialog.value = true
}
