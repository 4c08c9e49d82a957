/*
 * Dismiss handler that hides the my-updates sheet; it clears the same shared visibility flag as
 * the close handler.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

@Suppress("FunctionNaming", "UnusedPrivateClass")
internal class DismissMyUpdatesSheet(
    private val showMyUpdatesSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMyUpdatesSheet.value = false
    }
}
