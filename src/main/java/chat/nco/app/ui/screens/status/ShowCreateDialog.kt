/*
 * Returns a click handler that shows the create dialog by raising its flag.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

private fun ShowCreateDialog(
    showCreateDialog: MutableState<Boolean>
): () -> Unit = {
    showCreateDialog.value = true
}
