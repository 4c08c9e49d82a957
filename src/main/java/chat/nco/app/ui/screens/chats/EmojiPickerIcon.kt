/*
 * Draws the emoji button icon from the shared picker flag: while the picker is open it shows a
 * keyboard icon in the accent blue, otherwise a mood icon in the secondary text colour.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mood
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateTextSecondary

@Composable
internal fun EmojiPickerIcon(showEmojiPicker: MutableState<Boolean>) {
    Icon(
        imageVector = if (showEmojiPicker.value) Icons.Default.Keyboard else Icons.Default.Mood,
        contentDescription = "Emoji & Desi Stickers",
        tint = if (showEmojiPicker.value) GapporaCommBlue else SlateTextSecondary
    )
}
