/*
 * Finds nearby devices on the local network and exchanges direct messages with them over TCP,
 * using two discovery channels: UDP broadcast beacons and Android network service discovery
 * (DNS-SD). start() records the local identity, tears down any earlier run, then binds a TCP
 * server, starts a UDP listener, registers and browses an NSD service, and runs a periodic beacon
 * loop while the app is in the foreground. Both discovery paths write into one map keyed by user
 * id and republish a snapshot of it to localPeers, and beacon-only peers age out after a silence.
 * A message is one JSON line per TCP connection, answered by a one-line ACK carrying the same id;
 * sendLocalMessage is the client side and onLocalMessageReceived receives inbound messages.
 * setForegroundState pauses only the beacon loop and the multicast lock, leaving the listeners and
 * NSD running.
 */
package chat.nco.app.data.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LocalNetworkTransport {
    private const val SERVICE_TYPE = "_gappora._tcp."
    private const val TAG = "LocalTransport"
    private const val UDP_BEACON_PORT = 8989
    private const val DEFAULT_TCP_PORT = 8988
    private const val SOCKET_TIMEOUT_MS = 3500 // 3.5s connection/send timeout

    private val gson = Gson()
    /**
     * The SupervisorJob keeps one failing child, such as a single connection handler, from
     * cancelling the accept loop, the UDP listener or the beacon loop. The scope itself is never
     * cancelled, so stop() ends those loops by clearing the running flag and closing their
     * sockets.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var nsdManager: NsdManager? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var serverSocket: ServerSocket? = null
    private var udpSocket: DatagramSocket? = null
    private var multicastLock: android.net.wifi.WifiManager.MulticastLock? = null

    // Foreground optimization flags to respect zero-battery background sleep
    @Volatile private var isAppForeground: Boolean = true
    /**
     * Only handle on the periodic beacon coroutine; it is replaced by startBeaconLoop and
     * cancelled when the app goes to the background or on stop().
     */
    private var beaconJob: kotlinx.coroutines.Job? = null
    private var currentAppContext: Context? = null

    /**
     * Identity values are copied into every PING, PONG and NSD attribute set, so they must be set
     * before any of those are sent; stop() leaves them untouched.
     */
    private var myUserId: String = ""
    private var myUsername: String = ""
    private var myPhone: String = ""

    /**
     * Invoked on an IO coroutine for each inbound MESSAGE, after its ACK has already been written.
     */
    var onLocalMessageReceived: ((LocalMessageEnvelope) -> Unit)? = null

    // Active Peers map: UserID -> LocalPeer
    private val peersMap = ConcurrentHashMap<String, LocalPeer>()
    // User ids currently advertised through service discovery; kept until the service is lost
    private val nsdPeerIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Every change republishes a fresh list built from peersMap.values, so collectors receive a
     * new list instead of a view of the live map.
     */
    private val _localPeers = MutableStateFlow<List<LocalPeer>>(emptyList())
    val localPeers: StateFlow<List<LocalPeer>> = _localPeers.asStateFlow()

    /**
     * Doubles as the run flag for the accept, UDP and beacon loops; it becomes true only once a
     * TCP port is bound.
     */
    private val _isServerRunning = MutableStateFlow(false)
    val isServerRunning: StateFlow<Boolean> = _isServerRunning.asStateFlow()
    
    /**
     * The port really bound, advertised in beacons, PONGs and the NSD registration; it keeps the
     * default value until a bind succeeds.
     */
    private var actualTcpPort = DEFAULT_TCP_PORT

    /**
     * A blank user id becomes "dev_" plus the current time in base 36; for example, 1000 ms gives
     * "dev_rs". The identity fields are assigned before stop(), which clears peers and sockets but
     * not identity.
     */
    fun start(context: Context, userId: String, username: String, phoneNumber: String) {
        myUserId = userId.ifBlank { "dev_" + System.currentTimeMillis().toString(36) }
        myUsername = username.ifBlank { "Gappora User" }
        myPhone = phoneNumber
        currentAppContext = context.applicationContext
        stop() // prevent duplicate starts

        val ctx = currentAppContext ?: context.applicationContext
        
        // 1. Acquire Wi-Fi MulticastLock ONLY when active in foreground to save battery & unlock multicast
        if (isAppForeground) {
            acquireMulticastLock(ctx)
        }

        // The server socket is bound first so actualTcpPort holds the real port before NSD
        // registers it and before beacons advertise it; the UDP listener gets its own child
        // coroutine because its receive loop blocks until stopped.
        scope.launch {
            // 2. Start local TCP server socket listener
            startLocalServerSocket()

            // 2b. Start UDP Beacon receiver listener (its receive loop runs in its own coroutine)
            launch { startUdpBeaconListener() }

            // 3. Register & discover NSD Services on Main Thread
            withContext(Dispatchers.Main) {
                initNsd(ctx)
            }

            // 4. Start beacon broadcaster ONLY when in foreground
            if (isAppForeground) {
                // If no TCP port could be bound, the running flag is still false and the loop
                // started here exits at once.
                startBeaconLoop()
            }
        }
    }

    /**
     * The lock is created without reference counting, so one release frees it however many times
     * acquire ran; an already-held lock returns early.
     */
    private fun acquireMulticastLock(context: Context) {
        try {
            if (multicastLock != null && multicastLock!!.isHeld) return
            val wm = context.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
            multicastLock = wm?.createMulticastLock("gappora_multicast_lock")?.apply {
                setReferenceCounted(false)
                acquire()
            }
            Log.i(TAG, "Acquired WifiManager.MulticastLock")
        } catch (e: Exception) {
            Log.w(TAG, "MulticastLock acquire error: ${e.message}")
        }
    }

    /**
     * The field is nulled even when the lock was not held, so the next acquire always builds a
     * fresh lock.
     */
    private fun releaseMulticastLock() {
        try {
            if (multicastLock != null && multicastLock!!.isHeld) {
                multicastLock?.release()
                Log.i(TAG, "Released WifiManager.MulticastLock")
            }
        } catch (e: Exception) {
            Log.w(TAG, "MulticastLock release error: ${e.message}")
        }
        multicastLock = null
    }

    /**
     * Cancelling the previous job first keeps two loops from running at once. The flags are
     * re-checked on each pass, so stop() or going to the background also ends the loop within one
     * 2.5-second delay.
     */
    private fun startBeaconLoop() {
        beaconJob?.cancel()
        beaconJob = scope.launch {
            while (_isServerRunning.value && isAppForeground) {
                broadcastBeacon()
                pruneStalePeers()
                delay(2500) // Broadcast every 2.5 seconds
            }
        }
    }

    /**
     * Going to the background stops outgoing beacons and releases the multicast lock, but leaves
     * the TCP server, UDP listener and NSD in place. Resuming acts only while the server is
     * running: it reacquires the lock, beacons once and restarts the loop.
     */
    fun setForegroundState(isForeground: Boolean) {
        this.isAppForeground = isForeground
        if (!isForeground) {
            beaconJob?.cancel()
            beaconJob = null
            releaseMulticastLock()
            Log.i(TAG, "Local transport paused for zero-battery background sleep")
        } else if (_isServerRunning.value) {
            currentAppContext?.let { acquireMulticastLock(it) }
            broadcastBeacon()
            startBeaconLoop()
            Log.i(TAG, "Local transport resumed in foreground")
        }
    }

    /**
     * Tries sixteen ports, DEFAULT_TCP_PORT through DEFAULT_TCP_PORT + 15, and keeps the first
     * that binds. This local variable shadows the field, which is assigned only after a successful
     * bind.
     */
    private fun startLocalServerSocket() {
        var serverSocket: ServerSocket? = null
        for (port in DEFAULT_TCP_PORT..DEFAULT_TCP_PORT + 15) {
            try {
                serverSocket = ServerSocket(port)
                actualTcpPort = port
                break
            } catch (e: Exception) {
                // Port in use, try next
            }
        }

        try {
            if (serverSocket != null) {
                this.serverSocket = serverSocket
                _isServerRunning.value = true
                Log.i(TAG, "Local TCP server socket listening on port $actualTcpPort")

                // The accept loop runs in its own coroutine, so start() goes on to the UDP
                // listener, NSD and the beacon once the port is bound.
                scope.launch {
                    // accept() blocks. Each client is handled in its own coroutine, so a slow peer
                    // cannot hold up further accepts. Closing the socket in stop() makes accept()
                    // throw.
                    while (_isServerRunning.value && !serverSocket.isClosed) {
                        try {
                            val clientSocket = serverSocket.accept()
                            scope.launch {
                                handleIncomingConnection(clientSocket)
                            }
                        } catch (e: Exception) {
                            // While still running, an accept error is swallowed and the loop
                            // retries; the isClosed check in the loop condition ends it once the
                            // socket is closed.
                            if (!_isServerRunning.value) break
                        }
                    }
                    // A restart may already run a new server: only this server's own end stops it.
                    if (this@LocalNetworkTransport.serverSocket === serverSocket) _isServerRunning.value = false
                }
            } else {
                Log.w(TAG, "Failed to bind TCP server socket on ports $DEFAULT_TCP_PORT..${DEFAULT_TCP_PORT + 15}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Server socket error: ${e.message}")
            _isServerRunning.value = false
        }
    }

    /**
     * Each connection carries exactly one request line with a 3.5-second read timeout. Only a
     * MESSAGE is answered; a blank line, another type or unparsable JSON closes the connection
     * without a reply, and the sender then reports failure. The ACK is written before the callback
     * runs, so the sender's wait does not depend on how long the callback takes.
     */
    private fun handleIncomingConnection(socket: Socket) {
        try {
            socket.soTimeout = SOCKET_TIMEOUT_MS
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            // Auto-flush is on, so println pushes the ACK out immediately.
            val writer = PrintWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8), true)

            // Read incoming JSON line (delimited by newline)
            val line = reader.readLine()
            if (!line.isNullOrBlank()) {
                val env = gson.fromJson(line, LocalMessageEnvelope::class.java)
                if (env != null && env.type == "MESSAGE") {
                    // Acknowledge immediately
                    val ack = LocalMessageEnvelope(type = "ACK", id = env.id)
                    writer.println(gson.toJson(ack))

                    // Notify listener
                    onLocalMessageReceived?.invoke(env)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error handling incoming client connection: ${e.message}")
        } finally {
            try {
                socket.close()
            } catch (_: Exception) {}
        }
    }

    /**
     * The socket is created unbound so reuseAddress can be set before bind(), which lets a restart
     * rebind the beacon port. The 2048-byte buffer is reused for every packet, and longer
     * datagrams are truncated to it. The loop runs on the caller's coroutine until stop() closes
     * the socket.
     */
    private fun startUdpBeaconListener() {
        try {
            udpSocket?.close()
            val ds = DatagramSocket(null)
            ds.reuseAddress = true
            ds.bind(java.net.InetSocketAddress(UDP_BEACON_PORT))
            ds.broadcast = true
            udpSocket = ds

            Log.i(TAG, "UDP Beacon listening on port $UDP_BEACON_PORT")
            val buffer = ByteArray(2048)

            while (_isServerRunning.value && !ds.isClosed) {
                try {
                    val packet = java.net.DatagramPacket(buffer, buffer.size)
                    ds.receive(packet)

                    // A packet whose sender address has no text form is skipped.
                    val senderIp = packet.address.hostAddress ?: continue
                    val jsonStr = String(packet.data, 0, packet.length, Charsets.UTF_8)
                    handleUdpPacket(jsonStr, senderIp, packet.address)
                } catch (e: Exception) {
                    if (!_isServerRunning.value) break
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "UDP Beacon listener error: ${e.message}")
        }
    }

    private fun handleUdpPacket(rawJson: String, senderIp: String, senderAddress: java.net.InetAddress) {
        try {
            val element = com.google.gson.JsonParser.parseString(rawJson).asJsonObject
            val cmd = element.get("cmd")?.asString ?: return
            val uid = element.get("uid")?.asString ?: return
            val username = element.get("name")?.asString ?: "Nearby Contact"
            val phone = element.get("phone")?.asString ?: ""
            val tcpPort = element.get("tcpPort")?.asInt ?: DEFAULT_TCP_PORT

            // Our own broadcasts can come back to this listener, so packets carrying our own uid
            // are ignored.
            if (uid == myUserId) return

            val peer = LocalPeer(
                userId = uid,
                username = username,
                phoneNumber = phone,
                ipAddress = senderIp,
                port = tcpPort,
                lastSeenMs = System.currentTimeMillis()
            )
            // Overwrites any existing entry for the uid, including one found through NSD, with
            // this sender's address and a fresh lastSeenMs.
            peersMap[uid] = peer
            _localPeers.value = peersMap.values.toList()

            // Reply immediately to PING packets with a targeted PONG packet
            if (cmd == "PING") {
                sendUdpPong(senderAddress)
            }
        } catch (e: Exception) {
            // silent
        }
    }

    /**
     * The PONG goes unicast to the sender's address, always on UDP_BEACON_PORT rather than the
     * packet's source port.
     */
    private fun sendUdpPong(destAddress: java.net.InetAddress) {
        scope.launch {
            try {
                val json = JsonObject().apply {
                    addProperty("cmd", "PONG")
                    addProperty("uid", myUserId)
                    addProperty("name", myUsername)
                    addProperty("phone", myPhone)
                    addProperty("tcpPort", actualTcpPort)
                }
                val bytes = json.toString().toByteArray(Charsets.UTF_8)
                sendUdpDatagram(bytes, destAddress, UDP_BEACON_PORT)
            } catch (e: Exception) {}
        }
    }

    /**
     * Uses the listener socket when it is open so replies leave from the beacon port; otherwise a
     * temporary broadcast-enabled socket sends the packet and is closed by use.
     */
    private fun sendUdpDatagram(bytes: ByteArray, targetAddress: java.net.InetAddress, targetPort: Int) {
        try {
            val packet = java.net.DatagramPacket(bytes, bytes.size, targetAddress, targetPort)
            val ds = udpSocket
            if (ds != null && !ds.isClosed) {
                ds.send(packet)
            } else {
                DatagramSocket().use { disposableDs ->
                    disposableDs.broadcast = true
                    disposableDs.send(packet)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send UDP datagram to $targetAddress:$targetPort: ${e.message}")
        }
    }

    fun broadcastBeacon() {
        scope.launch {
            try {
                val json = JsonObject().apply {
                    addProperty("cmd", "PING")
                    addProperty("uid", myUserId)
                    addProperty("name", myUsername)
                    addProperty("phone", myPhone)
                    addProperty("tcpPort", actualTcpPort)
                }
                val bytes = json.toString().toByteArray(Charsets.UTF_8)

                val targets = mutableSetOf<java.net.InetAddress>()

                // 1. Global broadcast
                try { targets.add(java.net.InetAddress.getByName("255.255.255.255")) } catch (e: Exception) {}

                // 2. Directed subnet broadcasts for all active interfaces
                try {
                    val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
                    for (iface in interfaces) {
                        if (iface.isUp && !iface.isLoopback) {
                            for (addr in iface.interfaceAddresses) {
                                addr.broadcast?.let { targets.add(it) }
                            }
                        }
                    }
                } catch (e: Exception) {}

                for (addr in targets) {
                    sendUdpDatagram(bytes, addr, UDP_BEACON_PORT)
                }
            } catch (e: Exception) {
                // silent
            }
        }
    }

    /**
     * Drops peers not backed by NSD that have been silent for more than 45 seconds, i.e. 18 beacon
     * intervals of 2.5 s; a peer last seen at t=0 goes at the first pass after t=45,000 ms.
     * ConcurrentHashMap allows removal during this iteration. Pruning runs only inside the beacon
     * loop, so peers do not age out while the app is in the background.
     */
    private fun pruneStalePeers() {
        val now = System.currentTimeMillis()
        var changed = false
        for ((uid, peer) in peersMap) {
            if (uid !in nsdPeerIds && now - peer.lastSeenMs > 45_000) {
                peersMap.remove(uid)
                changed = true
            }
        }
        if (changed) {
            _localPeers.value = peersMap.values.toList()
        }
    }

    /**
     * Registers this device under the service-name prefix plus the own user id on actualTcpPort,
     * with uid, name and phone attributes, then browses for the same type. Both listeners are kept
     * so stop() can unregister them. Without an NsdManager it returns silently.
     */
    private fun initNsd(context: Context) {
        try {
            val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
            nsdManager = manager

            // Register service
            val serviceInfo = NsdServiceInfo().apply {
                serviceName = "Gappora-$myUserId"
                serviceType = SERVICE_TYPE
                port = actualTcpPort
                setAttribute("uid", myUserId)
                setAttribute("name", myUsername)
                setAttribute("phone", myPhone)
            }

            val regListener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) {
                    Log.i(TAG, "NSD service registered: ${info.serviceName} on port ${info.port}")
                }
                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    Log.w(TAG, "NSD registration failed: $errorCode")
                }
                override fun onServiceUnregistered(info: NsdServiceInfo) {}
                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            }
            registrationListener = regListener
            manager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, regListener)

            // Discover services
            val discListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {
                    Log.i(TAG, "NSD discovery started for $regType")
                }

                override fun onServiceFound(info: NsdServiceInfo) {
                    // Only resolve matching services that are not our own
                    if ((info.serviceType ?: "").contains("_gappora._tcp") && !info.serviceName.contains(myUserId)) {
                        queueResolveService(manager, info)
                    }
                }

                // The user id comes from the service name with its prefix removed, and the entry
                // is removed from both collections, so a peer is dropped even if beacons had
                // refreshed it.
                override fun onServiceLost(info: NsdServiceInfo) {
                    // Peers are keyed by user id, service names are "Gappora-<userId>"
                    val peerId = info.serviceName.removePrefix("Gappora-")
                    nsdPeerIds.remove(peerId)
                    peersMap.remove(peerId)
                    _localPeers.value = peersMap.values.toList()
                }

                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }
            discoveryListener = discListener
            manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discListener)
        } catch (e: Exception) {
            Log.w(TAG, "NSD init error: ${e.message}")
        }
    }

    /**
     * Found services queue up here because resolves run one at a time; isResolving marks one as in
     * flight.
     */
    private val resolveQueue = java.util.concurrent.ConcurrentLinkedQueue<NsdServiceInfo>()
    @Volatile private var isResolving = false

    private fun queueResolveService(manager: NsdManager, info: NsdServiceInfo) {
        resolveQueue.offer(info)
        processNextResolve(manager)
    }

    /**
     * Synchronized so two callers cannot both see isResolving false and start parallel resolves.
     * Each callback clears the flag and calls back in to drain the queue; with three services
     * found, the second and third wait here until the callback before them fires.
     */
    @Synchronized
    private fun processNextResolve(manager: NsdManager) {
        if (isResolving) return
        val nextInfo = resolveQueue.poll() ?: return
        isResolving = true

        try {
            manager.resolveService(nextInfo, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    isResolving = false
                    processNextResolve(manager)
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    val ip = serviceInfo.host?.hostAddress
                    val port = serviceInfo.port
                    // Attribute bytes decode with the platform default charset. If the uid
                    // attribute is missing or blank, the service name without its prefix is used.
                    val uidAttr = serviceInfo.attributes["uid"]?.let { String(it) } ?: ""
                    val uid = if (uidAttr.isNotBlank()) uidAttr else serviceInfo.serviceName.removePrefix("Gappora-")
                    val name = serviceInfo.attributes["name"]?.let { String(it) } ?: "Nearby Contact"
                    val phone = serviceInfo.attributes["phone"]?.let { String(it) } ?: ""

                    // Accepted peers are added to nsdPeerIds, which exempts them from pruning
                    // until the service is lost.
                    if (!ip.isNullOrBlank() && uid.isNotBlank() && uid != myUserId) {
                        val peer = LocalPeer(
                            userId = uid,
                            username = name,
                            phoneNumber = phone,
                            ipAddress = ip,
                            port = port,
                            lastSeenMs = System.currentTimeMillis()
                        )
                        nsdPeerIds.add(uid)
                        peersMap[uid] = peer
                        _localPeers.value = peersMap.values.toList()
                    }
                    isResolving = false
                    processNextResolve(manager)
                }
            })
        } catch (e: Exception) {
            // If resolveService throws, the flag is cleared and the next queued service is tried,
            // so one failure does not stall the queue.
            isResolving = false
            processNextResolve(manager)
        }
    }

    /**
     * Deliver a LocalMessageEnvelope directly to a peer IP.
     * Suspends until ACK received or times out.
     */
    suspend fun sendLocalMessage(peer: LocalPeer, envelope: LocalMessageEnvelope): Boolean = withContext(Dispatchers.IO) {
        // Connect and read each time out after 3.5 s, so a call can wait about 7 s. It returns
        // true only for an ACK whose id equals the envelope's id; any exception yields false, and
        // the socket is always closed.
        var socket: Socket? = null
        return@withContext try {
            socket = Socket()
            socket.connect(java.net.InetSocketAddress(peer.ipAddress, peer.port), SOCKET_TIMEOUT_MS)
            socket.soTimeout = SOCKET_TIMEOUT_MS

            val writer = PrintWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8), true)
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))

            // Send JSON serialized envelope
            val json = gson.toJson(envelope)
            writer.println(json)

            // Wait for ACK
            val ackLine = reader.readLine()
            if (!ackLine.isNullOrBlank()) {
                val ack = gson.fromJson(ackLine, LocalMessageEnvelope::class.java)
                ack != null && ack.type == "ACK" && ack.id == envelope.id
            } else false
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send local message to ${peer.ipAddress}:${peer.port}: ${e.message}")
            false
        } finally {
            try {
                socket?.close()
            } catch (_: Exception) {}
        }
    }

    /**
     * Looks in the live map first, then falls back to the last published list.
     */
    fun findPeerByUserId(userId: String): LocalPeer? {
        return peersMap[userId] ?: _localPeers.value.find { it.userId == userId }
    }

    /**
     * Compares the last ten digits of each number, so "+1 (555) 123-4567" and "555-123-4567" both
     * become "5551234567". Input with fewer than seven digits returns null; otherwise the first
     * match in the published list wins.
     */
    fun findPeerByPhone(phone: String): LocalPeer? {
        val clean = phone.filter { it.isDigit() }.takeLast(10)
        if (clean.length < 7) return null
        return _localPeers.value.find {
            it.phoneNumber.filter { ch -> ch.isDigit() }.takeLast(10) == clean
        }
    }

    /**
     * The flag is cleared before sockets close, so the loops that fail on the closed sockets break
     * instead of retrying. The coroutine scope, actualTcpPort and onLocalMessageReceived are left
     * as they are.
     */
    fun stop() {
        _isServerRunning.value = false
        beaconJob?.cancel()
        beaconJob = null
        releaseMulticastLock()
        
        try {
            serverSocket?.close()
        } catch (_: Exception) {}
        serverSocket = null

        try {
            udpSocket?.close()
        } catch (_: Exception) {}
        udpSocket = null

        try {
            registrationListener?.let { nsdManager?.unregisterService(it) }
            discoveryListener?.let { nsdManager?.stopServiceDiscovery(it) }
        } catch (_: Exception) {}

        registrationListener = null
        discoveryListener = null
        nsdManager = null
        // Both peer collections and the published list are emptied, so a later start() rediscovers
        // everything from scratch.
        peersMap.clear()
        nsdPeerIds.clear()
        _localPeers.value = emptyList()
    }
}
