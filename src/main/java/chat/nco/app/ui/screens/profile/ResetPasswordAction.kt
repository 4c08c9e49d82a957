/*
 * Runs when a reset is confirmed: asks LockedChatsManager to reset the app password and remove
 * locks, closes the confirmation dialog, then shows a long toast.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import chat.nco.app.data.security.LockedChatsManager

class ResetPasswordAction(
    private val context: Context,
    private val showResetConfirmationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        LockedChatsManager.resetAppPasswordAndRemoveLocks()
        showResetConfirmationDialog.value = false
        Toast.makeText(context, "Password reset. All chats restored to main list \u2713", Toast.LENGTH_LONG).show()
    }
}
