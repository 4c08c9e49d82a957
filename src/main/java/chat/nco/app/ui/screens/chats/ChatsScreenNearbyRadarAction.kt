package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState
import chat.nco.app.data.repository.DemoDataRepository

/**
 * Both flags are shared states, so composables reading them recompose when this action writes
 * them.
 */
internal class ChatsScreenNearbyRadarAction(
    private val showSelectContactSheet: MutableState<Boolean>,
    private val showNearbyRadarDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Closes the contact sheet, refreshes the nearby devices and opens the radar dialog.
     */
    override fun invoke() {
        showSelectContactSheet.value = false
        // Refresh the list of nearby peers
        DemoDataRepository.refreshNearbyDevices()
        showNearbyRadarDialog.value = true
    }
}
