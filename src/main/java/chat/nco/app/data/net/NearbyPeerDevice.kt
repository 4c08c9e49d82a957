/*
 * Holds one nearby peer's identity, phone, device details, signal strength and transport.
 */
package chat.nco.app.data.net

data class NearbyPeerDevice(
    val userId: String,
    val username: String,
    val phoneNumber: String,
    val carrier: String,
    val deviceModel: String,
    val signalStrength: Int,
    val transport: String
)
