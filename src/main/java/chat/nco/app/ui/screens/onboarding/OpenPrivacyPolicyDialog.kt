/*
 * Callback that sets the privacy policy dialog flag to true; this class only ever opens it.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState

internal class OpenPrivacyPolicyDialog(
    private val showPrivacyPolicyDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPrivacyPolicyDialog.value = true
    }
}
