/*
 * Handles a successful code verification. It clears verifying, then writes the full phone number
 * and carrier into DemoDataRepository for the active SIM slot. It advances to step 2 and shows a
 * bilingual toast. It does the same save as the debug branch of VerifyOtpResultAction.
 */
package chat.nco.app.ui.screens.onboarding

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.nco.app.data.models.CountryPrefix
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.repository.DemoDataRepository

class VerifyOtpSuccessAction(
    private val context: Context,
    private val verifying: MutableState<Boolean>,
    private val savedSims: State<List<SimCardSlot>>,
    private val selectedCountry: MutableState<CountryPrefix>,
    private val phoneNumber: MutableState<String>,
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        verifying.value = false
        // The lookup reads savedSims before the update, so the carrier comes from the slot's
        // currently saved data; activeSimSlot is shifted down by one to match slotIndex.
        val activeSim = savedSims.value.firstOrNull { it.slotIndex == DemoDataRepository.activeSimSlot.value - 1 }
        DemoDataRepository.updateSimSlotData(
            DemoDataRepository.activeSimSlot.value - 1,
            fullPhone(selectedCountry, phoneNumber),
            activeSim?.carrierName ?: "Jio 5G"
        )
        // The step advances only after the repository write has been issued.
        step.intValue = 2
        Toast.makeText(context, "नंबर सत्यापित हुआ ✓ / Verified!", Toast.LENGTH_SHORT).show()
    }
}
