/*
 * Draws a text button labelled Dismiss that hides the new broadcast dialog and clears the typed
 * name.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChatsScreenDismissButton(
    private val showNewBroadcastDialog: MutableState<Boolean>,
    private val newBroadcastName: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Built once and kept across recompositions with no keys, so it keeps the first state
        // holders passed in.
        val onClick = remember { ChatsScreenResetBroadcastDialog(showNewBroadcastDialog, newBroadcastName) }
        TextButton(
        onClick = onClick
    ) {
        Text("Dismiss")
    }
    }
}
