/*
 * Fills the server URL input with the current base URL, then raises the dialog flag, discarding
 * any earlier unsaved input.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ServerUrlEditClick(
    private val serverBaseUrlDelegate: State<String>,
    private val serverUrlInputDelegate: MutableState<String>,
    private val showServerUrlDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        serverUrlInputDelegate.value = serverBaseUrlDelegate.value
        showServerUrlDialogDelegate.value = true
    }
}
