/*
 * Returns a click handler that sets the status mode to image, then opens the create dialog.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

private fun CreateImageStatus(
    statusMode: MutableState<String>,
    showCreateDialog: MutableState<Boolean>
): () -> Unit = {
    statusMode.value = "image"
    showCreateDialog.value = true
}
