/*
 * Handles a failed code verification. In debug builds it still saves the full phone number and
 * carrier into DemoDataRepository for the active SIM slot and advances to step 2. Release builds
 * keep the step and surface the error through verifyFailed and verifyMessage. verifying is cleared
 * first in every case.
 */
package chat.nco.app.ui.screens.onboarding

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.nco.app.BuildConfig
import chat.nco.app.data.models.CountryPrefix
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.repository.DemoDataRepository

class VerifyOtpResultAction(
    private val context: Context,
    private val err: String,
    private val verifying: MutableState<Boolean>,
    private val savedSims: State<List<SimCardSlot>>,
    private val selectedCountry: MutableState<CountryPrefix>,
    private val phoneNumber: MutableState<String>,
    private val step: MutableIntState,
    private val verifyFailed: MutableState<Boolean>,
    private val verifyMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        verifying.value = false
        if (BuildConfig.DEBUG) {
            // DEV FALLBACK — save locally and continue
            val activeSim = savedSims.value.firstOrNull { it.slotIndex == DemoDataRepository.activeSimSlot.value - 1 }
            DemoDataRepository.updateSimSlotData(
                DemoDataRepository.activeSimSlot.value - 1,
                fullPhone(selectedCountry, phoneNumber),
                activeSim?.carrierName ?: "Jio 5G"
            )
            // Step 2 is the step VerifyOtpSuccessAction also reaches.
            step.intValue = 2
            Toast.makeText(context, "DEV MODE - Verified locally ✓", Toast.LENGTH_SHORT).show()
        } else {
            // Production: show failure — do NOT advance
            verifyFailed.value = true
            verifyMessage.value = err
        }
    }
}
