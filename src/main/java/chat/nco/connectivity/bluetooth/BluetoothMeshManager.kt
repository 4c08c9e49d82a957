/*
 * Runs a Bluetooth LE mesh node that acts as both a GATT server and a GATT client. As a server it
 * advertises the service UUID and takes writes of serialized packets; as a client it connects to
 * scanned peers and writes chunked packets to them one by one. Incoming packets addressed to this
 * node or broadcast go through the reassembler to the listener. Other packets with TTL left are
 * decremented, queued and forwarded to a different peer. Peers, counters and the running flag are
 * published as StateFlows, and startMesh must succeed before the server, advertiser and scanner
 * exist.
 */
package chat.nco.connectivity.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import chat.nco.app.data.repository.DemoDataRepository
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * One process-wide instance, built through getInstance, owns all Bluetooth objects and the mutable
 * mesh state below.
 */
class BluetoothMeshManager private constructor(private val context: Context) {

    /**
     * The server, advertiser, scan filter and client lookup all use these identifiers, so both
     * ends of a link must share the same values.
     */
    companion object {
        // Custom NCO BLE Service UUID
        val NCO_SERVICE_UUID: UUID = UUID.fromString("0000B701-0000-1000-8000-00805F9B34FB")
        // GATT Characteristic UUID for receiving mesh packets
        val CHAR_PACKET_WRITE_UUID: UUID = UUID.fromString("0000B702-0000-1000-8000-00805F9B34FB")
        // GATT Characteristic UUID for packet notifications
        val CHAR_PACKET_NOTIFY_UUID: UUID = UUID.fromString("0000B703-0000-1000-8000-00805F9B34FB")

        /**
         * Volatile so that a thread reading INSTANCE outside the lock sees a fully published
         * object.
         */
        @Volatile
        private var INSTANCE: BluetoothMeshManager? = null

        /**
         * Double-checked locking: the first read skips the lock once built, and the re-check
         * inside synchronized stops two racing callers from each building one. The application
         * context is kept so the singleton never holds an Activity.
         */
        fun getInstance(context: Context): BluetoothMeshManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BluetoothMeshManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * SupervisorJob keeps one failing receive or send coroutine from cancelling the others
     * launched here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Null on hardware without Bluetooth, in which case the adapter is null and startMesh returns
     * false.
     */
    private val bluetoothManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    // Active listeners
    private var gattServer: BluetoothGattServer? = null
    private var leAdvertiser: BluetoothLeAdvertiser? = null
    private var leScanner: BluetoothLeScanner? = null

    // Local mesh state
    private var localDeviceId: UUID = UUID.randomUUID()
    private val _isMeshRunning = MutableStateFlow(false)
    val isMeshRunning: StateFlow<Boolean> = _isMeshRunning.asStateFlow()

    /**
     * Rebuilt on every scan result and sorted strongest RSSI first, so sends and relays try the
     * closest peer first.
     */
    private val _discoveredPeers = MutableStateFlow<List<BluetoothMeshPeer>>(emptyList())
    val discoveredPeers: StateFlow<List<BluetoothMeshPeer>> = _discoveredPeers.asStateFlow()

    private val _meshStats = MutableStateFlow(BluetoothMeshStats())
    val meshStats: StateFlow<BluetoothMeshStats> = _meshStats.asStateFlow()

    // Mesh packet reassembly buffers
    private val reassembler = PacketReassembler()
    
    // Neighbors list
    private val peerMap = ConcurrentHashMap<String, BluetoothMeshPeer>()

    // Listener to receive completed packets
    var onPacketReceivedListener: ((BluetoothMeshPacket, ByteArray) -> Unit)? = null

    // Queue of packets addressed to other nodes, waiting to be relayed
    private val relayQueue = ConcurrentLinkedQueue<BluetoothMeshPacket>()

    /**
     * Returns false when permissions, the adapter or an enabled radio are missing. Returns true at
     * once if already running. Otherwise it starts server, advertiser and scanner in that order
     * and rolls back through stopMesh on any exception.
     */
    @SuppressLint("MissingPermission")
    fun startMesh(id: UUID = UUID.randomUUID()): Boolean {
        if (!hasRequiredPermissions()) return false
        val adapter = bluetoothAdapter ?: return false
        if (!adapter.isEnabled) return false
        // An already running mesh keeps its old localDeviceId and ignores the id passed in.
        if (_isMeshRunning.value) return true

        // Set before the GATT server opens so the first incoming packet is already compared
        // against the new id.
        localDeviceId = id

        try {
            // 1. Open GATT Server
            startGattServer()

            // 2. Start advertising presence
            startAdvertising()

            // 3. Start scanning for peers
            startScanning()

            _isMeshRunning.value = true
            // Pushes isRunning=true into meshStats; the StateFlow above does not feed it on its
            // own.
            updateStats()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // Tears down whichever of the three parts did start before the failure.
            stopMesh()
            return false
        }
    }

    /**
     * The finally block clears the running flag even if a stop call throws. peerMap is not
     * cleared, so the peer count published here stays as it was.
     */
    @SuppressLint("MissingPermission")
    fun stopMesh() {
        try {
            stopScanning()
            stopAdvertising()
            stopGattServer()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            _isMeshRunning.value = false
            updateStats()
        }
    }

    /**
     * From API 31 (S) Bluetooth access is split into three runtime permissions and all three must
     * be granted; older versions check the single legacy permission.
     */
    private fun hasRequiredPermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        }
    }

    @SuppressLint("MissingPermission")
    private fun startGattServer() {
        // A second call while a server is open does nothing, so the service is never added twice.
        if (gattServer != null) return
        // These callbacks arrive on a Binder thread, so packet handling is handed to the coroutine
        // scope.
        gattServer = bluetoothManager?.openGattServer(context, object : BluetoothGattServerCallback() {
            override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
                super.onConnectionStateChange(device, status, newState)
            }

            override fun onCharacteristicWriteRequest(
                device: BluetoothDevice,
                requestId: Int,
                characteristic: BluetoothGattCharacteristic,
                preparedWrite: Boolean,
                responseNeeded: Boolean,
                offset: Int,
                value: ByteArray?
            ) {
                super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
                // The write is acknowledged with the same value before parsing, so the remote side
                // sees success even for bytes that fail to deserialize.
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                }
                // Each write value is treated as one whole serialized packet; chunking is handled
                // inside the packets, not through GATT offsets.
                if (characteristic.uuid == CHAR_PACKET_WRITE_UUID && value != null) {
                    handleIncomingRawBytes(device, value)
                }
            }
        })

        // openGattServer can return null, and then no service is registered.
        val gatt = gattServer ?: return
        val service = BluetoothGattService(NCO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)

        // Both write types are allowed so peers may write with or without a response; the client
        // below always writes with a response.
        val writeChar = BluetoothGattCharacteristic(
            CHAR_PACKET_WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )

        val notifyChar = BluetoothGattCharacteristic(
            CHAR_PACKET_NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )

        service.addCharacteristic(writeChar)
        service.addCharacteristic(notifyChar)

        gatt.addService(service)
    }

    /**
     * Bytes that do not deserialize are dropped before any counter changes. A valid packet first
     * increments packetsReceived and is then either delivered or considered for relay.
     */
    private fun handleIncomingRawBytes(device: BluetoothDevice, bytes: ByteArray) {
        val packet = BluetoothMeshPacket.deserialize(bytes) ?: return
        scope.launch {
            _meshStats.update {
                it.copy(
                    packetsReceived = it.packetsReceived + 1,
                    lastStatus = "Packet received from ${packet.senderId.toString().take(8)}"
                )
            }

            // If the packet is for us (or broadcast), reassemble it
            if (packet.recipientId == localDeviceId || packet.recipientId == BluetoothMeshPacket.ZERO_UUID) {
                // Returns null until every chunk of the message has arrived. The listener then
                // gets the header of the chunk that completed it, along with the joined payload.
                val fullPayload = reassembler.addChunk(packet)
                if (fullPayload != null) {
                    onPacketReceivedListener?.invoke(packet, fullPayload)
                }
            } else {
                // If it's not for us, and TTL > 1, queue it for relaying, while the user allows
                // mesh relay (privacy settings)
                if (packet.ttl > 1 && DemoDataRepository.privacyMeshRelay.value) {
                    // Counted when queued, before any peer has accepted the packet.
                    _meshStats.update {
                        it.copy(
                            packetsRelayed = it.packetsRelayed + 1
                        )
                    }
                    // TTL worked through: a packet arriving with ttl 3 is forwarded with 2, and
                    // the next node forwards it with 1. A node that receives ttl 1 neither
                    // delivers nor forwards it.
                    val relayedPacket = packet.copy(ttl = packet.ttl - 1)
                    relayQueue.offer(relayedPacket)
                    // The sender's address is passed so the packet is not written straight back to
                    // the peer it came from.
                    relayQueuedPackets(device.address)
                }
            }
        }
    }

    /**
     * Forwards the queued relay packets, one GATT write each, to the first in-range peer that
     * takes it, never back to [fromAddress] (the peer it came from). A packet no peer takes goes
     * back into the queue and waits for the next relay.
     */
    private suspend fun relayQueuedPackets(fromAddress: String) {
        // Drains the queue one packet at a time. Each try is a full connect, MTU, discover and
        // write cycle, lasting up to 8 seconds per peer.
        while (true) {
            val packet = relayQueue.poll() ?: return
            // any stops at the first peer that accepts, so a relayed packet goes to one neighbour
            // only.
            val sent = discoveredPeers.value.filter { it.deviceAddress != fromAddress }.any { peer ->
                val remoteDevice = try {
                    bluetoothAdapter?.getRemoteDevice(peer.deviceAddress)
                } catch (e: Exception) {
                    null
                }
                remoteDevice != null && transmitChunksToDevice(remoteDevice, listOf(packet))
            }
            // The unsent packet goes to the tail of the queue and draining stops. It is retried
            // only when a later incoming packet starts another relay pass.
            if (!sent) {
                relayQueue.offer(packet)
                return
            }
        }
    }

    /**
     * Closing the server also drops every client connected to it.
     */
    @SuppressLint("MissingPermission")
    private fun stopGattServer() {
        gattServer?.close()
        gattServer = null
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising() {
        // Without an LE advertiser this returns silently, and startMesh still reports success.
        val adapter = bluetoothAdapter ?: return
        val advertiser = adapter.bluetoothLeAdvertiser ?: return
        leAdvertiser = advertiser

        // The advertisement must be connectable so peers can open a GATT client link to this
        // server. Leaving the device name out keeps the packet to the service UUID.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .build()

        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(NCO_SERVICE_UUID))
            .build()

        advertiser.startAdvertising(settings, data, advertiseCallback)
    }

    /**
     * Kept as a field because stopAdvertising must pass the same callback instance. Start failures
     * are not surfaced anywhere.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {}
        override fun onStartFailure(errorCode: Int) {}
    }

    @SuppressLint("MissingPermission")
    private fun stopAdvertising() {
        leAdvertiser?.stopAdvertising(advertiseCallback)
        leAdvertiser = null
    }

    @SuppressLint("MissingPermission")
    private fun startScanning() {
        // Like advertising, a missing scanner leaves the mesh running without discovery.
        val adapter = bluetoothAdapter ?: return
        val scanner = adapter.bluetoothLeScanner ?: return
        leScanner = scanner

        // Only devices advertising the mesh service UUID produce results.
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(NCO_SERVICE_UUID))
            .build()

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        scanner.startScan(listOf(filter), settings, scanCallback)
    }

    private val scanCallback = object : ScanCallback() {
        // Results are keyed by MAC address, so a repeat sighting replaces the old entry with fresh
        // RSSI and time. Entries are never removed here, so peers out of range stay listed.
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result == null) return
            val device = result.device ?: return
            // Reading device.name needs BLUETOOTH_CONNECT on API 31+, so it falls back to a fixed
            // label without permissions or when the name is null.
            val name = if (hasRequiredPermissions()) {
                device.name ?: "NCO Peer"
            } else {
                "NCO Peer"
            }
            
            val peer = BluetoothMeshPeer(
                deviceAddress = device.address,
                deviceName = name,
                rssi = result.rssi,
                lastSeen = System.currentTimeMillis()
            )
            peerMap[device.address] = peer
            _discoveredPeers.value = peerMap.values.sortedByDescending { it.rssi }
            updateStats()
        }

        override fun onScanFailed(errorCode: Int) {}
    }

    @SuppressLint("MissingPermission")
    private fun stopScanning() {
        leScanner?.stopScan(scanCallback)
        leScanner = null
    }

    /**
     * The callback runs on an IO thread, not the main thread. The packet goes to whichever peer
     * first accepts all chunks, which need not be the recipient, so delivery to other nodes relies
     * on relaying.
     */
    @SuppressLint("MissingPermission")
    fun sendDirectPacket(recipientId: UUID, payload: ByteArray, callback: (Boolean, String?) -> Unit) {
        if (!hasRequiredPermissions() || bluetoothAdapter == null) {
            callback(false, "Bluetooth permissions or hardware not available")
            return
        }

        scope.launch {
            // Splits the payload into packets that share sender, recipient and type, with a chunk
            // layout that the reassembler on the other side expects.
            val chunks = BluetoothMeshPacket.createChunkedPackets(
                senderId = localDeviceId,
                recipientId = recipientId,
                packetType = PacketType.DIRECT_MESSAGE,
                payload = payload
            )
            
            // A snapshot taken after chunking; peers found later in this send are not tried.
            val peers = discoveredPeers.value
            if (peers.isEmpty()) {
                callback(false, "No nearby NCO Bluetooth peers in range")
                return@launch
            }

            var successTransmission = false
            var targetPeer: BluetoothMeshPeer? = null

            // Peers are tried in sequence, each taking up to 8 seconds, so three unresponsive
            // peers can delay the callback by about 24 seconds.
            for (peer in peers) {
                val remoteDevice = try {
                    bluetoothAdapter?.getRemoteDevice(peer.deviceAddress)
                } catch (e: Exception) {
                    null
                } ?: continue

                val peerSuccess = transmitChunksToDevice(remoteDevice, chunks)
                if (peerSuccess) {
                    successTransmission = true
                    targetPeer = peer
                    break
                }
            }

            if (successTransmission && targetPeer != null) {
                // packetsSent counts chunks, not messages: a payload split into four chunks adds
                // 4.
                _meshStats.update {
                    it.copy(
                        packetsSent = it.packetsSent + chunks.size,
                        lastStatus = "Sent to ${targetPeer!!.deviceName} (${targetPeer!!.deviceAddress.take(8)})"
                    )
                }
                callback(true, null)
            } else {
                callback(false, "Failed to connect or transfer packets to in-range peers")
            }
        }
    }

    /**
     * Drives one GATT client session as a chain of callbacks: connect, request an MTU, discover
     * services, then write one chunk per acknowledged write. A CompletableDeferred carries the
     * result back to the suspending caller. Writes are strictly sequential because each next chunk
     * is written only from onCharacteristicWrite.
     */
    @SuppressLint("MissingPermission")
    private suspend fun transmitChunksToDevice(device: BluetoothDevice, chunks: List<BluetoothMeshPacket>): Boolean = withContext(Dispatchers.IO) {
        val deferred = kotlinx.coroutines.CompletableDeferred<Boolean>()
        var gatt: BluetoothGatt? = null
        
        val gattCallback = object : BluetoothGattCallback() {
            // Advances only after a successful acknowledgement, so it always points at the chunk
            // now being written.
            private var currentChunkIndex = 0
            private var targetChar: BluetoothGattCharacteristic? = null

            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // The MTU is raised before discovery so larger serialized chunks fit in one
                    // write. Discovery then starts in onMtuChanged, whatever MTU was granted.
                    g.requestMtu(512)
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // A drop before completion means failure; after completion the guard leaves
                    // the result unchanged.
                    if (!deferred.isCompleted) {
                        deferred.complete(false)
                    }
                }
            }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                g.discoverServices()
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val service = g.getService(NCO_SERVICE_UUID)
                targetChar = service?.getCharacteristic(CHAR_PACKET_WRITE_UUID)
                // Returns false when the peer lacks the service or characteristic, or when there
                // is nothing to send.
                if (targetChar != null && chunks.isNotEmpty()) {
                    writeNextChunk(g)
                } else {
                    deferred.complete(false)
                }
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    currentChunkIndex++
                    if (currentChunkIndex < chunks.size) {
                        writeNextChunk(g)
                    } else {
                        // True only after the last chunk is acknowledged; any failed write ends
                        // the session with false.
                        deferred.complete(true)
                    }
                } else {
                    deferred.complete(false)
                }
            }

            // Serializes the current chunk and writes it with the characteristic-value API. The
            // default write type requests an acknowledgement, which is what moves the chain
            // forward.
            private fun writeNextChunk(g: BluetoothGatt) {
                val char = targetChar ?: return
                val chunkBytes = BluetoothMeshPacket.serialize(chunks[currentChunkIndex])
                @Suppress("DEPRECATION")
                char.value = chunkBytes
                char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                g.writeCharacteristic(char)
            }
        }

        try {
            // autoConnect false makes this a direct connection attempt, not one that waits for the
            // device to appear.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            
            // Timeout after 8 seconds
            val result = kotlinx.coroutines.withTimeoutOrNull(8000L) {
                // The 8000 ms limit covers the whole session from connect to last write; a timeout
                // yields null, which becomes false.
                deferred.await()
            } ?: false
            
            return@withContext result
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext false
        } finally {
            // Runs on success, failure and timeout, so every attempt releases its client
            // connection. gatt is still null if connectGatt threw.
            gatt?.disconnect()
            gatt?.close()
        }
    }

    /**
     * Changes only isRunning and peerCount; copy keeps the packet counters and status text, and
     * update applies the change atomically against concurrent counter updates.
     */
    private fun updateStats() {
        _meshStats.update {
            it.copy(
                isRunning = _isMeshRunning.value,
                peerCount = peerMap.size
            )
        }
    }
}
