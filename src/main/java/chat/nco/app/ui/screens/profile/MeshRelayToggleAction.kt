/*
 * Sends a toggled privacy flag to DemoDataRepository, resending the other four flags unchanged so
 * all settings are written together.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.State
import chat.nco.app.data.repository.DemoDataRepository

internal class MeshRelayToggleAction(
    private val privacyPresence: State<Boolean>,
    private val privacyNearbyDiscovery: State<Boolean>,
    private val privacyGroupInvites: State<Boolean>,
    private val privacyReadReceipts: State<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The toggled value fills the second slot, and the other values are read when the action
        // runs.
        DemoDataRepository.updatePrivacySettings(
            privacyPresence.value,
            enabled,
            privacyNearbyDiscovery.value,
            privacyGroupInvites.value,
            privacyReadReceipts.value,
        )
    }
}
