/*
 * Toggles nearby discovery through its own repository setter rather than updatePrivacySettings,
 * and holds no state.
 */
package chat.nco.app.ui.screens.profile

import chat.nco.app.data.repository.DemoDataRepository

internal object NearbyDiscoveryToggleAction : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        DemoDataRepository.setNearbyDiscoveryEnabled(enabled)
    }
}
