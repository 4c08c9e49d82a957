/*
 * Acts as a no-argument callback that sets the shared viewers-sheet visibility flag to false.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

/**
 * Closes the viewers sheet.
 */
internal class HideViewersSheet(
    private val showViewersSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showViewersSheet.value = false
    }
}
