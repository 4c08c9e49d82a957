/*
 * Callback with the same effect as OpenPrivacyPolicyDialog: it sets the privacy policy dialog flag
 * to true.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState

internal class OpenPrivacyPolicyFromTerms(
    private val showPrivacyPolicyDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPrivacyPolicyDialog.value = true
    }
}
