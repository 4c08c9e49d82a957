/*
 * Builds the nearby list from local and received Wi-Fi peers. It publishes that list directly, or,
 * when BLE tokens were heard recently, resolves them and lets NearbyMergeHandler publish the
 * merged result.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.NearbyBleDiscovery
import chat.nco.app.data.net.NearbyPeerDevice

class NearbyWifiHandler(
    private val localWifiPeers: List<NearbyPeerDevice>,
) : (List<NearbyPeerDevice>) -> Unit {
    override fun invoke(wifiList: List<NearbyPeerDevice>) {
        // distinctBy keeps the first occurrence, so a local peer wins over a received one with the
        // same userId.
        val baseList = (localWifiPeers + wifiList).distinctBy { it.userId }

        // Resolve BLE-heard tokens to identities, then merge them with the Wi-Fi list.
        val heard = NearbyBleDiscovery.recentTokens()
        if (heard.isEmpty()) {
            DemoDataRepository._nearbyDevices.value = baseList
            return
        }
        GapporaLiveClient.resolveNearbyTokens(heard.keys.toList(), NearbyMergeHandler(baseList, heard))
    }
}
