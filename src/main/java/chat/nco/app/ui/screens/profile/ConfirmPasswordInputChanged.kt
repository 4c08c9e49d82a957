/*
 * Stores each edit to the confirmation field and clears any password error, so stale messages
 * vanish while typing.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

class ConfirmPasswordInputChanged(
    private val confirmPasswordInput: MutableState<String>,
    private val passwordError: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        confirmPasswordInput.value = it
        passwordError.value = null
    }
}
