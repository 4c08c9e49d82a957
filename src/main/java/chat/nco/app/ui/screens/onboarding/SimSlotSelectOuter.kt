/*
 * Invoking this function object stores its slot's index as the selected slot, but only when no
 * verification is in progress.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.SimCardSlot

internal class SimSlotSelectOuter(
    private val slot: SimCardSlot,
    private val isVerifying: MutableState<Boolean>,
    private val selectedSlotIndex: MutableState<Int>
) : () -> Unit {
    override operator fun invoke() = select()

    private fun select() {
        // The check blocks changing slots mid-verification.
        if (!isVerifying.value) selectedSlotIndex.value = slot.slotIndex
    }
}
