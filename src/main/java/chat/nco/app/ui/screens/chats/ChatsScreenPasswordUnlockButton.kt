/*
 * Renders the unlock button, which checks the typed password through LockedChatsManager and acts
 * on the verification result. Success closes the dialog and opens the locked chats. A lockout or a
 * failed attempt writes a message into the shared error state, which the password fields display.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.ui.theme.GapporaCommBlue

@Composable
internal fun ChatsScreenPasswordUnlockButton(onLockedChatsClick: () -> Unit, isCurrentlyLockedOut: Boolean, appPasswordAuthInput: MutableState<String>, showAppPasswordAuthDialog: MutableState<Boolean>, appPasswordAuthError: MutableState<String?>) {
    // The button is disabled during lockout and while the input is blank or whitespace-only, so
    // verification runs only on a non-blank entry.
    Button(
        onClick = {
            val result = LockedChatsManager.verifyAppPassword(appPasswordAuthInput.value)
            when (result) {
                is LockedChatsManager.PasswordVerificationResult.Success -> {
                    // The dialog is hidden before the callback runs, so the locked chats open with
                    // the prompt already dismissed.
                    showAppPasswordAuthDialog.value = false
                    onLockedChatsClick()
                }
                is LockedChatsManager.PasswordVerificationResult.LockedOut -> {
                    // This covers a lockout reported at verification time. For example,
                    // remainingSeconds = 30 gives "Temporarily locked out for 30s".
                    appPasswordAuthError.value =
                        "Temporarily locked out for ${result.remainingSeconds}s"
                }
                is LockedChatsManager.PasswordVerificationResult.Failed -> {
                    // The typed text is not cleared here. For example,
                    // remainingAttemptsBeforeLockout = 2 gives "Incorrect password (2 attempts
                    // remaining)".
                    appPasswordAuthError.value =
                        "Incorrect password (${result.remainingAttemptsBeforeLockout} attempts remaining)"
                }
            }
        },
        enabled = !isCurrentlyLockedOut && appPasswordAuthInput.value.isNotBlank(),
        colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue)
    ) {
        Text("UNLOCK VAULT", fontWeight = FontWeight.Bold)
    }
}
