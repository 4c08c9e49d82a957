/*
 * Invoking this function object marks its SIM slot as the selected one, unless a verification is
 * running.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.SimCardSlot

internal class SimSlotSelectInner(
    private val slot: SimCardSlot,
    private val isVerifying: MutableState<Boolean>,
    private val selectedSlotIndex: MutableState<Int>
) : () -> Unit {
    override operator fun invoke() = select()

    private fun select() {
        // While verifying, clicks leave the current selection unchanged.
        if (!isVerifying.value) selectedSlotIndex.value = slot.slotIndex
    }
}
