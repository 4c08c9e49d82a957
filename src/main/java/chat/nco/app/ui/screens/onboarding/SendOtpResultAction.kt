/*
 * Handles a failed request to send a code, given the error text. It always clears the verifying
 * flag first. In debug builds it fills in a fixed code and moves on to step 1, with a toast naming
 * the server error. Release builds stay on the current step and expose the error through
 * verifyFailed and verifyMessage.
 */
package chat.nco.app.ui.screens.onboarding

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import chat.nco.app.BuildConfig

class SendOtpResultAction(
    private val context: Context,
    private val err: String,
    private val verifying: MutableState<Boolean>,
    private val devHintCode: MutableState<String?>,
    private val otpCode: MutableState<String>,
    private val step: MutableIntState,
    private val verifyFailed: MutableState<Boolean>,
    private val verifyMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // This is cleared before branching, so the in-progress state ends on both paths.
        verifying.value = false
        if (BuildConfig.DEBUG) {
            // DEV FALLBACK — skip to OTP step
            devHintCode.value = "123456"
            otpCode.value = "123456"
            // Step 1 is the same step SendOtpSuccessAction moves to after a code is sent.
            step.intValue = 1
            Toast.makeText(
                context, "DEV MODE (Server: $err) - Using dev code 123456", Toast.LENGTH_LONG
            ).show()
        } else {
            // Production: show failure state
            verifyFailed.value = true
            // The raw error text is shown as the message, unchanged.
            verifyMessage.value = err
        }
    }
}
