/*
 * Passes a toggle's new checked state straight to the repository's nearby-discovery setting.
 */
package chat.nco.app.ui.screens.chats

import chat.nco.app.data.repository.DemoDataRepository

internal fun onNearbyDiscoveryChanged(isChecked: Boolean) {
    DemoDataRepository.setNearbyDiscoveryEnabled(isChecked)
}
