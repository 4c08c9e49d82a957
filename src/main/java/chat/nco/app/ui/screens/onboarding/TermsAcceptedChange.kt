/*
 * Change callback that copies the checkbox's new value into the shared termsAccepted state.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState

internal class TermsAcceptedChange(private val termsAccepted: MutableState<Boolean>) : Function1<Boolean, Unit> {
    public override operator fun invoke(it: Boolean) {
        termsAccepted.value = it
    }
}
