/*
 * Draws a filled Material 3 button labelled Broadcast in a theme color; clicking it runs a handler
 * given the same context and four shared state holders, so the button keeps no state of its own.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.nco.app.ui.theme.GapporaCommBlue

internal class ChatsScreenBroadcastButton(
    private val context: Context,
    private val broadcastRecipients: MutableState<Set<String>>,
    private val newBroadcastName: MutableState<String>,
    private val showNewBroadcastDialog: MutableState<Boolean>,
    private val selectedChatIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke() {
        Button(
        onClick = ChatsScreenBroadcastOnClick(context, broadcastRecipients, newBroadcastName, showNewBroadcastDialog, selectedChatIds),
        colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue)
    ) {
        Text("Broadcast")
    }
    }
}
