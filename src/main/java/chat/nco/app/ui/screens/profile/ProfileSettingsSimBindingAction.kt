package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.nco.app.data.models.SimCardSlot

/**
 * "Edit SIM Info": fills the actual-SIM inputs with the active slot's number (else the profile
 * phone) and carrier, then opens the edit dialog. activeSimSlot is 1-based: 2 picks sim2.
 */
internal fun ProfileSettingsSimBindingAction(
    sim1: SimCardSlot,
    sim2: SimCardSlot,
    activeSimSlot: State<Int>,
    myPhone: State<String>,
    actualSimNumberInput: MutableState<String>,
    actualSimCarrierInput: MutableState<String>,
    showEditActualSimDialog: MutableState<Boolean>
) {
    val active = if (activeSimSlot.value == 2) sim2 else sim1
    actualSimNumberInput.value = active.phoneNumber.ifBlank { myPhone.value }
    actualSimCarrierInput.value = active.carrierName
    showEditActualSimDialog.value = true
}
