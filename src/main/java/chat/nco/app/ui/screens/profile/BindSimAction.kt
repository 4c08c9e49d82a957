/*
 * Saves the SIM number and carrier typed into the edit dialog for the currently active slot, then
 * closes the dialog and shows a toast. It holds Compose state objects rather than their values, so
 * each call reads whatever the user has entered by the time of the click.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.nco.app.data.repository.DemoDataRepository

internal class BindSimAction(private val context: Context, private val activeSimSlot: State<Int>, private val actualSimNumberInput: MutableState<String>, private val actualSimCarrierInput: MutableState<String>, private val myName: State<String>, private val myBio: State<String?>, private val myAvatarUri: State<String?>, private val showEditActualSimDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        val slotIdx = activeSimSlot.value - 1 // Slot 1 -> index 0, Slot 2 -> index 1

        val newPhone = actualSimNumberInput.value.trim()
        val newCarrier = actualSimCarrierInput.value.trim()

        // A blank number leaves the profile untouched, but the slot data below is still written,
        // with an empty number.
        if (newPhone.isNotBlank()) {
            // Synchronize this actual SIM number to the active profile
            DemoDataRepository.updateProfile(myName.value, myBio.value.orEmpty(), myAvatarUri.value, newPhone)
        }
        
        // Also store number and carrier for this slot
        DemoDataRepository.updateSimSlotData(slotIdx, newPhone, newCarrier)

        showEditActualSimDialog.value = false
        android.widget.Toast.makeText(context, "Hardware SIM bound and synced to Admin Panel! ✓", android.widget.Toast.LENGTH_LONG).show()
    }

}
