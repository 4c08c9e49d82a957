/*
 * Returns a click handler that sets the create-channel dialog flag to true.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

private fun ShowCreateChannelDialog(
    showCreateChannelDialog: MutableState<Boolean>
): () -> Unit = {
    showCreateChannelDialog.value = true
}
