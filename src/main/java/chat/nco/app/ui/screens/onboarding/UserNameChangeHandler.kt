package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState

/* Name field callback: stores the typed name. */
internal class UserNameChangeHandler(
    private val userName: MutableState<String>
) : (String) -> Unit {
    /**
     * Stores the input unchanged, replacing the previous name.
     */
    override fun invoke(userNameInput: String) {
        userName.value = userNameInput
    }
}
