/*
 * Returns a click handler that raises the my-updates sheet flag, showing it.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

private fun ShowMyUpdatesSheet(
    showMyUpdatesSheet: MutableState<Boolean>
): () -> Unit = {
    showMyUpdatesSheet.value = true
}
