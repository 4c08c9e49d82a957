/*
 * Mirrors LocalNetworkTransport's local peer list into DemoDataRepository's nearby-device state.
 * Each peer becomes a NearbyPeerDevice with fixed placeholder fields, and the result is merged
 * with the existing entries by userId.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.LocalNetworkTransport
import chat.nco.app.data.net.NearbyPeerDevice
import kotlinx.coroutines.flow.update

internal suspend fun collectLocalPeers() {
        // Suspends for as long as the flow keeps emitting. An empty emission is ignored, so this
        // function never clears peers that are already listed.
        LocalNetworkTransport.localPeers.collect { localPeersList ->
            if (localPeersList.isNotEmpty()) {
                val newPeers = localPeersList.map { lp ->
                    NearbyPeerDevice(
                        userId = lp.userId,
                        username = lp.username,
                        phoneNumber = lp.phoneNumber,
                        carrier = "",
                        deviceModel = "Offline Peer",
                        signalStrength = 100,
                        transport = "Local Wi-Fi"
                    )
                }
                DemoDataRepository._nearbyDevices.update { current ->
                    // Local Wi-Fi peers take precedence over existing entries with the same id
                    val map = newPeers.associateBy { it.userId }.toMutableMap()
                    // For example, current [A, B] and new [B', C] give B', C, A, so entries
                    // missing from the new list are kept.
                    current.forEach { p ->
                        if (!map.containsKey(p.userId)) map[p.userId] = p
                    }
                    map.values.toList()
                }
            }
        }
    }
