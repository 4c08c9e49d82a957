/*
 * Merges peers resolved from Bluetooth tokens into a base peer list and publishes the result as
 * the repository's nearby devices. The constructor holds the base list and the heard token-to-RSSI
 * map, and invoke receives the resolved peers.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.NearbyBleDiscovery
import chat.nco.app.data.net.NearbyPeerDevice

class NearbyMergeHandler(
    private val baseList: List<NearbyPeerDevice>,
    private val heard: Map<String, Int>,
) : (List<NearbyPeerDevice>) -> Unit {
    override fun invoke(btList: List<NearbyPeerDevice>) {
        // The linked map keeps the base order first, and peers seen only over Bluetooth are
        // appended after them.
        val merged = linkedMapOf<String, NearbyPeerDevice>()
        baseList.forEach { merged[it.userId] = it }
        btList.forEach { n ->
            val rssi = heard[NearbyBleDiscovery.tokenFor(n.userId)] ?: -90
            // RSSI maps linearly onto 0..100: -90, the default when a token wasn't heard, gives
            // 20; -50 gives 100; -100 or lower gives 0.
            val signal = ((rssi + 100) * 2).coerceIn(0, 100)
            val existing = merged[n.userId]
            // A peer in both lists keeps its base fields but takes the new signal and the combined
            // transport label.
            merged[n.userId] = if (existing != null) {
                existing.copy(
                    signalStrength = signal,
                    transport = "Wi-Fi + Bluetooth",
                )
            } else {
                n.copy(signalStrength = signal)
            }
        }
        DemoDataRepository._nearbyDevices.value = merged.values.toList()
    }
}
