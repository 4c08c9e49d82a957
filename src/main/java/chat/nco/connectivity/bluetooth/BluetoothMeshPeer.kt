package chat.nco.connectivity.bluetooth

/** A nearby device advertising the NCO mesh service, as last heard by the scanner. */
data class BluetoothMeshPeer(
    val deviceAddress: String,
    val deviceName: String,
    val rssi: Int,
    val lastSeen: Long,
)
