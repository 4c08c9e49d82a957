/*
 * Stores each edit to the password field and clears the shared error, so validation messages
 * disappear on typing.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

class PasswordInputChanged(
    private val passwordInput: MutableState<String>,
    private val passwordError: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        passwordInput.value = it
        passwordError.value = null
    }
}
