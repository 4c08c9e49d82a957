/*
 * Callback for the read-receipts switch: it passes the new value to
 * DemoDataRepository.updatePrivacySettings along with the current presence, mesh-relay,
 * nearby-discovery and group-invites flags.
 */
package chat.nco.app.ui.screens.profile

import chat.nco.app.data.repository.DemoDataRepository

/** Updates the read-receipts flag while keeping the other privacy flags as they are. */
class PrivacyReadReceiptsToggle(private val privacyPresence: androidx.compose.runtime.State<Boolean>, private val privacyMeshRelay: androidx.compose.runtime.State<Boolean>, private val privacyNearbyDiscovery: androidx.compose.runtime.State<Boolean>, private val privacyGroupInvites: androidx.compose.runtime.State<Boolean>) : Function1<Boolean, Unit> {
    /**
     * The new value goes in the fifth, last slot. The other four values are read from their State
     * holders when the toggle fires, so they are never stale.
     */
    override fun invoke(it: Boolean) = DemoDataRepository.updatePrivacySettings(privacyPresence.value, privacyMeshRelay.value, privacyNearbyDiscovery.value, privacyGroupInvites.value, it)
}
