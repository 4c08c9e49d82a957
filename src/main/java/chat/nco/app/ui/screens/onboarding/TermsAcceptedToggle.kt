/*
 * Click handler that flips termsAccepted, so each tap alternates between accepted and not.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState

internal class TermsAcceptedToggle(private val termsAccepted: MutableState<Boolean>) : Function0<Unit> {
    public override operator fun invoke() {
        termsAccepted.value = !termsAccepted.value
    }
}
