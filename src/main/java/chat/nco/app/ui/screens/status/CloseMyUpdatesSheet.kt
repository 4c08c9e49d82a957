/*
 * Click handler that hides the my-updates sheet by setting its shared visibility flag to false.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

@Suppress("FunctionNaming", "UnusedPrivateClass")
internal class CloseMyUpdatesSheet(
    private val showMyUpdatesSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMyUpdatesSheet.value = false
    }
}
