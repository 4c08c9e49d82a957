/*
 * Callback that hides the language picker by clearing its shared visibility flag.
 */
package chat.nco.app.ui.screens.calls

import androidx.compose.runtime.MutableState

private class CloseLanguagePicker(
    private val showLanguagePicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLanguagePicker.value = false
    }
}
