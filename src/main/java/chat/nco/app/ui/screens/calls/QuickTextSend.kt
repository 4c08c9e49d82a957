/*
 * Sends the trimmed quick text if it is not blank, then clears the shared state, while blank text
 * is left untouched.
 */
package chat.nco.app.ui.screens.calls

import androidx.compose.runtime.MutableState

internal class QuickTextSend(
    private val onSendQuickText: (String) -> Unit,
    private val quickText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (quickText.value.isNotBlank()) {
            onSendQuickText(quickText.value.trim())
            quickText.value = ""
        }
    }
}
