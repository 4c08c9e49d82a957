package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.nco.app.data.models.CountryPrefix
import chat.nco.app.data.models.SimCardSlot
import chat.nco.app.data.repository.DemoDataRepository

/**
 * Click handler for a SIM slot: makes it the active SIM and fills the phone number from it.
 */
internal class SimSelectionAction(
    private val sim: SimCardSlot,
    private val savedPhone: State<String>,
    private val selectedCountry: MutableState<CountryPrefix>,
    private val phoneNumber: MutableState<String>,
    private val phoneFromSim: MutableState<Boolean>,
    private val verifyMessage: MutableState<String?>
) : () -> Unit {

    override operator fun invoke() {
        // slotIndex is zero-based, so this passes the one-based slot number: slotIndex 0 becomes
        // 1, matching the "SIM 1" label.
        DemoDataRepository.setActiveSimSlot(sim.slotIndex + 1)
        // Only the tapped SIM is passed, so the number is filled from this slot and not from any
        // other.
        fillPhoneFromSims(savedPhone, selectedCountry, phoneNumber, phoneFromSim, listOf(sim))
        // Clears any earlier verification message after the number changes.
        setVerifyMessage(verifyMessage, null)
    }
}
