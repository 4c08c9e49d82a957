/*
 * Callback that resets the shared step state to 0, the phone-entry step.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableIntState

internal class BackToPhoneStep(
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        step.intValue = 0
    }
}
