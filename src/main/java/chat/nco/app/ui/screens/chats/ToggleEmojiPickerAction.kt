package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class ToggleEmojiPickerAction(
    private val showEmojiPicker: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Flips picker visibility; the icon swaps keyboard and mood accordingly.
     */
    override fun invoke() {
        showEmojiPicker.value = !showEmojiPicker.value
    }
}
