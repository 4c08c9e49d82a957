/*
 * Renders the confirm button of the new-direct-chat dialog and starts the request. On click it
 * checks that a phone or a name was entered, then normalizes the phone: "98765 43210" has ten
 * digits and no leading "+", so it becomes "+91 9876543210", while "+44 20 7946" is kept as typed.
 * It then sets the resolving flag and calls DemoDataRepository.startNewDirectChatAsync. The shared
 * MutableStates tie the button to the dialog: the flag disables the button and shows a spinner,
 * and the completion callback resets the dialog and opens the chat.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.GapporaCommBlue

/** Start-chat confirm button inside the new-direct-chat dialog. */
internal class ChatsScreenStartChatButton(
    private val context: Context,
    private val newDirectPhoneState: MutableState<String>,
    private val newDirectNameState: MutableState<String>,
    private val isResolvingChatState: MutableState<Boolean>,
    private val onChatClick: (String) -> Unit,
    private val showDirectChatDialogState: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Because enabled is bound to the resolving flag, no second request can start while one is
        // pending.
        Button(
            onClick = {
                if (newDirectPhoneState.value.isBlank() && newDirectNameState.value.isBlank()) {
                    // This only fires when both fields are blank; a name alone passes, and the
                    // phone then sent is an empty string.
                    android.widget.Toast.makeText(context, "कृपया मोबाइल नंबर दर्ज करें / Enter phone number", android.widget.Toast.LENGTH_SHORT).show()
                    // Returns from the onClick lambda only, before the resolving flag is set, so
                    // the button stays enabled.
                    return@Button
                }
                val rawName = newDirectNameState.value.trim()
                val rawPhone = newDirectPhoneState.value.trim()
                val digits = rawPhone.filter { it.isDigit() }
                // A bare 10-digit number gets the +91 country code
                val parsedPhone = if (digits.length == 10 && !rawPhone.startsWith("+")) "+91 $digits" else rawPhone

                isResolvingChatState.value = true
                DemoDataRepository.startNewDirectChatAsync(rawName, parsedPhone, true) { resolvedId ->
                    isResolvingChatState.value = false
                    // Closing the dialog and clearing both fields before navigating means the
                    // dialog starts empty the next time it opens.
                    showDirectChatDialogState.value = false
                    newDirectNameState.value = ""
                    newDirectPhoneState.value = ""
                    // The id from the repository callback is passed unchanged to the caller's
                    // chat-opening handler.
                    onChatClick(resolvedId)
                    android.widget.Toast.makeText(context, "Direct chat connected! 💬", android.widget.Toast.LENGTH_SHORT).show()
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue),
            enabled = !isResolvingChatState.value
        ) {
            // The spinner label shows exactly while the flag is true, which is also when the
            // button is disabled.
            if (isResolvingChatState.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
                Text("Connecting...")
            } else { Text("Start Chatting (चैट करें)") }
        }
    }
}
