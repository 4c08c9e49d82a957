package chat.nco.connectivity.bluetooth

/** Counters and state of the mesh radio; starts at zero with the mesh stopped. */
data class BluetoothMeshStats(
    val packetsSent: Int = 0,
    val packetsReceived: Int = 0,
    val packetsRelayed: Int = 0,
    val isRunning: Boolean = false,
    val peerCount: Int = 0,
    val lastStatus: String = "",
)
