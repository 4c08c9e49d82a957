/*
 * Checks that BluetoothMeshManager passes on a DIRECT_MESSAGE packet that arrived by a GATT write
 * to another scanned peer only when the relay privacy setting is on. It also checks that the
 * relayed packet keeps its id, recipient and payload, loses one ttl and is never sent back to its
 * sender. setUp grants the BLE permissions, enables the shadow adapter, resets the singleton and
 * starts the mesh. receive injects writes through the manager's private gattServer. The test then
 * reads the GATT clients that the shadow devices record.
 */
package chat.nco.connectivity.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.server.StandInHarness.Companion.await
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J41: a mesh packet meant for another device is passed on to the next peer in range. */
@RunWith(RobolectricTestRunner::class)
class BluetoothMeshRelayTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var adapter: BluetoothAdapter
    private lateinit var mesh: BluetoothMeshManager

    @Before
    fun setUp() {
        // The shadow application grants the three runtime permissions that scanning, advertising
        // and connecting use.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // The manager is a process-wide singleton holding the first test's Application: start afresh.
        BluetoothMeshManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        mesh = BluetoothMeshManager.getInstance(app)
        // startMesh must report success, or the scanner callback and GATT server used below are
        // absent.
        assertTrue(mesh.startMesh(UUID.randomUUID()))
    }

    @After
    fun tearDown() {
        mesh.stopMesh()
        // The second flag, which the test turns off to stop relaying, is set back on for later
        // tests.
        DemoDataRepository.updatePrivacySettings(true, true, false, true, true)
    }

    /** [from] writes [packet] to this device's mesh GATT characteristic. */
    private fun receive(from: BluetoothDevice, packet: BluetoothMeshPacket) {
        // The GATT server is read by reflection because the field is private.
        val server = BluetoothMeshManager::class.java.getDeclaredField("gattServer")
            .apply { isAccessible = true }.get(mesh) as BluetoothGattServer
        val writeChar = server.getService(BluetoothMeshManager.NCO_SERVICE_UUID).getCharacteristic(BluetoothMeshManager.CHAR_PACKET_WRITE_UUID)
        // Simulates the remote write: request id 1, no prepared write, no response needed, offset
        // 0, with the serialized packet as the value.
        shadowOf(server).notifyOnCharacteristicWriteRequest(from, 1, writeChar, false, false, 0, BluetoothMeshPacket.serialize(packet))
    }

    @Test
    fun aPacketForAnotherDeviceIsRelayedOnlyWithConsentAndNotBackToItsSender() {
        val sender = adapter.getRemoteDevice("00:11:22:33:44:AA")
        val next = adapter.getRemoteDevice("00:11:22:33:44:BB")
        // Both are in range; the scanner heard them.
        val scan: ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        // Both devices are reported as scan results with different signal strengths.
        scan.onScanResult(ScanSettingsAllMatches, ScanResult(sender, null, -70, 0))
        scan.onScanResult(ScanSettingsAllMatches, ScanResult(next, null, -40, 0))
        // The short payload fits in one chunk; single() would throw if it did not.
        val packet = BluetoothMeshPacket.createChunkedPackets(UUID.randomUUID(), UUID.randomUUID(), PacketType.DIRECT_MESSAGE, "chai at 5".toByteArray()).single()

        // Relay switched off in privacy settings: the packet stays here.
        DemoDataRepository.updatePrivacySettings(true, false, false, true, true)
        receive(sender, packet)
        await("packet received") { mesh.meshStats.value.packetsReceived == 1 }
        // The wait gives a background relay time to act, because the following check can only
        // confirm that no connection happened.
        Thread.sleep(200)
        assertTrue(shadowOf(next).bluetoothGatts.isEmpty())

        DemoDataRepository.updatePrivacySettings(true, true, false, true, true)
        // The same packet arrives again, now with relay allowed.
        receive(sender, packet)
        await("relay connects to the next peer") { shadowOf(next).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(next).bluetoothGatts.single()
        // Offers the write characteristic on the next peer, so that service discovery after
        // connecting can find somewhere to write.
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(BluetoothMeshManager.NCO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(BluetoothMeshManager.CHAR_PACKET_WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            }
        )
        // Reporting the connection lets the manager discover services and write the packet.
        shadowOf(next).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

        // deserialize returns null for bytes it cannot read, so !! fails the test at this point.
        val relayed = BluetoothMeshPacket.deserialize(shadowOf(gatt).latestWrittenBytes)!!
        assertEquals(packet.packetId, relayed.packetId)
        assertEquals(packet.recipientId, relayed.recipientId)
        assertEquals(packet.ttl - 1, relayed.ttl)
        assertArrayEquals(packet.payload, relayed.payload)
        assertEquals(1, mesh.meshStats.value.packetsRelayed)
        // The sender never got a GATT connection, so the packet was not relayed back to it.
        assertTrue(shadowOf(sender).bluetoothGatts.isEmpty())
    }

    private companion object {
        const val ScanSettingsAllMatches = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES
    }
}
