/*
 * Replaces the shared input text with each new value the text field reports.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class InputTextChangeAction(
    private val inputText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        inputText.value = it
    }
}
