/*
 * Sends a new presence flag to DemoDataRepository, resending the other four privacy flags
 * unchanged so all settings are written in one call.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.State
import chat.nco.app.data.repository.DemoDataRepository

internal class PresenceToggleAction(
    private val privacyMeshRelay: State<Boolean>,
    private val privacyNearbyDiscovery: State<Boolean>,
    private val privacyGroupInvites: State<Boolean>,
    private val privacyReadReceipts: State<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The toggled value fills the first slot, and the other values are read when the action
        // runs.
        DemoDataRepository.updatePrivacySettings(
            enabled,
            privacyMeshRelay.value,
            privacyNearbyDiscovery.value,
            privacyGroupInvites.value,
            privacyReadReceipts.value,
        )
    }
}
