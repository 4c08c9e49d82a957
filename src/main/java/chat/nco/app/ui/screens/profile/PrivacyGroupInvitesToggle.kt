/*
 * Callback for the group-invites switch: it takes the new value and passes it to
 * DemoDataRepository.updatePrivacySettings together with the current presence, mesh-relay,
 * nearby-discovery and read-receipts flags.
 */
package chat.nco.app.ui.screens.profile

import chat.nco.app.data.repository.DemoDataRepository

/** Updates the group-invites flag while keeping the other privacy flags as they are. */
class PrivacyGroupInvitesToggle(private val privacyPresence: androidx.compose.runtime.State<Boolean>, private val privacyMeshRelay: androidx.compose.runtime.State<Boolean>, private val privacyNearbyDiscovery: androidx.compose.runtime.State<Boolean>, private val privacyReadReceipts: androidx.compose.runtime.State<Boolean>) : Function1<Boolean, Unit> {
    /**
     * The new value goes in the fourth argument slot. The other four values are read from their
     * State holders each time the toggle fires, not when it is built.
     */
    override fun invoke(it: Boolean) = DemoDataRepository.updatePrivacySettings(privacyPresence.value, privacyMeshRelay.value, privacyNearbyDiscovery.value, it, privacyReadReceipts.value)
}
