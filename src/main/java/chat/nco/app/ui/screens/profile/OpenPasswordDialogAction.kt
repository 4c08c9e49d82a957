package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

/**
 * Clears the password fields and any previous error, then opens the password dialog.
 */
internal class OpenPasswordDialogAction(
    private val passwordInputState: MutableState<String>,
    private val confirmPasswordInputState: MutableState<String>,
    private val passwordErrorState: MutableState<String?>,
    private val showPasswordDialogState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke(): Unit {
        passwordInputState.value = ""
        confirmPasswordInputState.value = ""
        passwordErrorState.value = null
        // Set last so the dialog opens already holding empty fields and no error, never the input
        // or message from the last attempt.
        showPasswordDialogState.value = true
    }
}
