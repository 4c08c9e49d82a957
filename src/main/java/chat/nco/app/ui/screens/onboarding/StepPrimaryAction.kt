/*
 * Dispatches the primary onboarding button by the shared step value, the same numbering
 * StepButtonLabel uses for its text. Each branch forwards the held state to a top-level helper in
 * this package. Only the send and verify helpers receive step, so only they can change it from
 * here. The final branch gets onContinue and the name and language holders instead.
 */
package chat.nco.app.ui.screens.onboarding

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.nco.app.data.models.CountryPrefix
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.models.SupportedLanguage

/**
 * The screen state is held as holders rather than copied values, so each invoke forwards the same
 * live holders to the helpers.
 */
internal class StepPrimaryAction(
    private val step: MutableIntState,
    private val context: Context,
    private val phoneNumber: MutableState<String>,
    private val verifying: MutableState<Boolean>,
    private val verifyFailed: MutableState<Boolean>,
    private val verifyMessage: MutableState<String?>,
    private val selectedCountry: MutableState<CountryPrefix>,
    private val devHintCode: MutableState<String?>,
    private val otpCode: MutableState<String>,
    private val savedSims: State<List<SimCardSlot>>,
    private val onContinue: () -> Unit,
    private val userName: MutableState<String>,
    private val selectedLanguage: MutableState<SupportedLanguage>,
) : () -> Unit {
    override fun invoke() {
        // 0: phone entry, 1: code entry, anything else: final step
        when (step.intValue) {
            // verifying, verifyFailed and verifyMessage go to both the send and the verify
            // helpers, so the two steps share one status display.
            0 -> sendOtpAndAdvance(
                context, phoneNumber, verifying, verifyFailed, verifyMessage,
                selectedCountry, devHintCode, otpCode, step,
            )
            1 ->
                verifyOtpAndAdvance(context, otpCode, verifying, verifyFailed, verifyMessage, selectedCountry, phoneNumber, savedSims, step)
            else -> finishOnboarding(context, onContinue, userName, selectedCountry, selectedLanguage, phoneNumber)
        }
    }
}
