/*
 * Refreshes the repository's nearby-device list, then raises the flag that shows the nearby radar
 * dialog.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

import chat.nco.app.data.repository.DemoDataRepository

internal class NearbyRadarRefreshAction(
    private val showNearbyRadarDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        DemoDataRepository.refreshNearbyDevices()
        showNearbyRadarDialogDelegate.value = true
    }
}
