/*
 * Appends the chosen emoji to the end of the shared input text; nothing already typed is replaced.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class EmojiInsertAction(
    private val inputText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        inputText.value = inputText.value + emoji
    }
}
