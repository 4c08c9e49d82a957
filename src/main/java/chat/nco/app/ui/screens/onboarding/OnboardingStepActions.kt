package chat.nco.app.ui.screens.onboarding

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.nco.app.data.models.CountryPrefix
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.models.SupportedLanguage
import chat.nco.app.data.repository.DemoDataRepository

// The onboarding steps over hoisted state (StepPrimaryAction, SimSelectionAction and the step
// bodies). They do what OnboardingWelcomeScreen's own local functions do, on MutableState holders.

/**
 * The one phone string the OTP request, the OTP check and completeOnboarding all take: "+91" with
 * "98765 43210" gives "+91 9876543210".
 */
internal fun fullPhone(selectedCountry: MutableState<CountryPrefix>, phoneNumber: MutableState<String>): String =
    selectedCountry.value.dialCode + " " + phoneNumber.value.filter { it.isDigit() }

internal fun setVerifyMessage(verifyMessage: MutableState<String?>, message: String?) {
    verifyMessage.value = message
}

internal fun setLangDownloadStatus(langDownloadStatus: MutableState<String>, status: String) {
    langDownloadStatus.value = status
}

// Repository callbacks arrive on OkHttp's threads; state and toasts are handled on the main thread.
private fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post { block() }
}

/**
 * Fills the phone field from the given SIMs: the active slot's number, else any SIM number, else
 * the saved profile phone, with the country's dial code stripped from international numbers.
 */
internal fun fillPhoneFromSims(
    savedPhone: State<String>,
    selectedCountry: MutableState<CountryPrefix>,
    phoneNumber: MutableState<String>,
    phoneFromSim: MutableState<Boolean>,
    sims: List<SimCardSlot>
) {
    val activeSim = sims.firstOrNull {
        it.slotIndex == DemoDataRepository.activeSimSlot.value - 1 && it.phoneNumber.isNotBlank()
    } ?: sims.firstOrNull { it.phoneNumber.isNotBlank() }
    val raw = activeSim?.phoneNumber ?: savedPhone.value
    if (raw.isBlank()) return
    val dialDigits = selectedCountry.value.dialCode.replace("+", "")
    var cleaned = raw.replace("+", "").replace(" ", "").trim()
    if (cleaned.startsWith(dialDigits) && cleaned.length > 10) {
        cleaned = cleaned.substring(dialDigits.length)
    }
    phoneNumber.value = cleaned
    phoneFromSim.value = activeSim != null
}

/** Step 0: records the terms, checks the number and requests the OTP; success moves to step 1. */
internal fun sendOtpAndAdvance(
    context: Context,
    phoneNumber: MutableState<String>,
    verifying: MutableState<Boolean>,
    verifyFailed: MutableState<Boolean>,
    verifyMessage: MutableState<String?>,
    selectedCountry: MutableState<CountryPrefix>,
    devHintCode: MutableState<String?>,
    otpCode: MutableState<String>,
    step: MutableIntState
) {
    DemoDataRepository.acceptTerms()
    if (phoneNumber.value.filter { it.isDigit() }.length < 7) {
        Toast.makeText(context, "कृपया सही मोबाइल नंबर दर्ज करें / Enter valid phone number", Toast.LENGTH_SHORT).show()
        return
    }
    verifying.value = true
    verifyFailed.value = false
    verifyMessage.value = null
    DemoDataRepository.requestOtp(
        fullPhone(selectedCountry, phoneNumber),
        { _, devCode -> onMain(SendOtpSuccessAction(devCode, context, verifying, devHintCode, otpCode, step)) },
        { err ->
            onMain {
                verifying.value = false
                verifyFailed.value = true
                verifyMessage.value = err
                Toast.makeText(context, err, Toast.LENGTH_LONG).show()
            }
        }
    )
}

/** Step 1: checks the 6-digit code with the server; success saves the SIM number and moves to step 2. */
internal fun verifyOtpAndAdvance(
    context: Context,
    otpCode: MutableState<String>,
    verifying: MutableState<Boolean>,
    verifyFailed: MutableState<Boolean>,
    verifyMessage: MutableState<String?>,
    selectedCountry: MutableState<CountryPrefix>,
    phoneNumber: MutableState<String>,
    savedSims: State<List<SimCardSlot>>,
    step: MutableIntState
) {
    if (otpCode.value.trim().length != 6) {
        Toast.makeText(context, "कृपया 6 अंकों का OTP दर्ज करें / Enter 6-digit OTP", Toast.LENGTH_SHORT).show()
        return
    }
    verifying.value = true
    verifyFailed.value = false
    verifyMessage.value = null
    DemoDataRepository.verifyOtp(
        fullPhone(selectedCountry, phoneNumber),
        otpCode.value.trim(),
        { onMain(VerifyOtpSuccessAction(context, verifying, savedSims, selectedCountry, phoneNumber, step)) },
        { err ->
            onMain {
                verifying.value = false
                verifyFailed.value = true
                verifyMessage.value = err
                Toast.makeText(context, err, Toast.LENGTH_LONG).show()
            }
        }
    )
}

/** Step 2: stores country, language and profile, then continues into the app. */
internal fun finishOnboarding(
    context: Context,
    onContinue: () -> Unit,
    userName: MutableState<String>,
    selectedCountry: MutableState<CountryPrefix>,
    selectedLanguage: MutableState<SupportedLanguage>,
    phoneNumber: MutableState<String>
) {
    val name = userName.value.trim()
    if (name.isBlank()) {
        Toast.makeText(context, "कृपया अपना नाम दर्ज करें / Please enter your name", Toast.LENGTH_SHORT).show()
        return
    }
    DemoDataRepository.setMyCountry(selectedCountry.value.name)
    DemoDataRepository.setLanguage(selectedLanguage.value.code)
    DemoDataRepository.completeOnboarding(name, fullPhone(selectedCountry, phoneNumber), selectedLanguage.value.code)
    Toast.makeText(context, "स्वागत है, $name! ✓", Toast.LENGTH_SHORT).show()
    onContinue()
}

/** Opens or closes the language picker. */
internal class LanguagePickerToggle(
    private val showLanguagePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLanguagePicker.value = !showLanguagePicker.value
    }
}
