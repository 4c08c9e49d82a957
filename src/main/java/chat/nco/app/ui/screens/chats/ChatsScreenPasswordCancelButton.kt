/*
 * Draws a cancel text button that closes the app-password dialog by setting the caller's shared
 * visibility flag to false.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.nco.app.ui.theme.GapporaCommBlue

@Composable
internal fun ChatsScreenPasswordCancelButton(showAppPasswordAuthDialog: MutableState<Boolean>) {
    // Only the flag changes; typed input and any error message stay as they were.
    TextButton(onClick = { showAppPasswordAuthDialog.value = false }) {
        Text("CANCEL", color = GapporaCommBlue)
    }
}
