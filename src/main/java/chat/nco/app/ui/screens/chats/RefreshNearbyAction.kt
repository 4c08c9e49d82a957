package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState
import chat.nco.app.data.repository.DemoDataRepository

/**
 * Refreshes the nearby device list and opens the nearby radar dialog.
 */
fun refreshNearbyAction(
    showNearbyRadarDialog: MutableState<Boolean>
): () -> Unit = {
    DemoDataRepository.refreshNearbyDevices()
    showNearbyRadarDialog.value = true
}
