/*
 * Shows a Cancel text button that only hides the direct-chat dialog by setting the caller's flag
 * false; any typed name or phone values stay as they are.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.nco.app.ui.theme.SlateTextSecondary

@Composable
internal fun DirectChatDismissButton(showDirectChatDialog: MutableState<Boolean>) {
    TextButton(onClick = { showDirectChatDialog.value = false }) {
        Text("Cancel", color = SlateTextSecondary, style = MaterialTheme.typography.labelMedium)
    }
}
