/*
 * Callback that sets the shared step to 0 and also resets the entered code to an empty string,
 * both in one call.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ClearOtpAndBackToPhone(
    private val step: MutableIntState,
    private val otpCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        step.intValue = 0
        otpCode.value = ""
    }
}
