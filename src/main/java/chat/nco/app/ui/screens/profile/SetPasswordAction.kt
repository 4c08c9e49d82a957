/*
 * Validates the password dialog's input and, when it passes, saves the password and switches
 * authentication to app password mode. A failed check writes a message into passwordError and
 * leaves the dialog open; success closes the dialog and shows a short toast.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import chat.nco.app.data.security.LockedChatsManager

class SetPasswordAction(
    private val context: Context,
    private val passwordInput: MutableState<String>,
    private val passwordError: MutableState<String?>,
    private val confirmPasswordInput: MutableState<String>,
    private val showPasswordDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Length counts UTF-16 chars, so "abc" fails and "abcd" passes.
        if (passwordInput.value.length < 4) {
            passwordError.value = "Password must be at least 4 characters"
            return
        }
        if (passwordInput.value != confirmPasswordInput.value) {
            passwordError.value = "Passwords do not match"
            return
        }
        // The password is stored before the auth mode switches to it.
        LockedChatsManager.setAppPassword(passwordInput.value)
        LockedChatsManager.setAuthMode("app_password")
        showPasswordDialog.value = false
        Toast.makeText(context, "Password configured successfully \u2713", Toast.LENGTH_SHORT).show()
    }
}
