/*
 * Advertises this device's beacon token over Bluetooth LE and scans for other devices carrying the
 * same service UUID, recording each foreign token with its signal strength and time. start checks
 * availability, then launches advertising and scanning and keeps their callbacks in shared object
 * state. stop tears these down and empties the record. The scan callback fills the seen map, and
 * recentTokens prunes and reads it.
 */
package chat.nco.app.data.net

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object NearbyBleDiscovery {
    private const val TAG = "NearbyBle"
    private const val SEEN_TTL_MS = 30_000L
    private val SERVICE_UUID = ParcelUuid(UUID.fromString("0000B7A1-0000-1000-8000-00805F9B34FB"))

    private data class Seen(val rssi: Int, val at: Long)
    /**
     * Keyed by the 16-character hex token. The scan callback writes it while recentTokens reads
     * and prunes it, hence a concurrent map.
     */
    private val seen = ConcurrentHashMap<String, Seen>()
    private var scanCallback: ScanCallback? = null
    private var advertiseCallback: AdvertiseCallback? = null
    /**
     * Set at the end of any start that did not throw. It blocks repeat starts until stop resets
     * it.
     */
    private var running = false

    enum class Availability { READY, NEEDS_PERMISSION, BLUETOOTH_OFF, UNSUPPORTED }

    /**
     * Android 12 (API 31) and later use the runtime Bluetooth permissions, while older releases
     * need fine location for BLE scanning.
     */
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun hasPermissions(context: Context) = requiredPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun adapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    fun availability(context: Context): Availability {
        // Order matters: a missing adapter or LE feature reports UNSUPPORTED before permissions
        // are checked, and the enabled check comes last.
        val bluetoothAdapter = adapter(context) ?: return Availability.UNSUPPORTED
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return Availability.UNSUPPORTED
        }
        if (!hasPermissions(context)) return Availability.NEEDS_PERMISSION
        return if (bluetoothAdapter.isEnabled) Availability.READY else Availability.BLUETOOTH_OFF
    }

    /** Beacon token: the first 8 bytes of the SHA-256 of the user id, as lowercase hex. */
    fun tokenFor(userId: String): String =
        MessageDigest.getInstance("SHA-256").digest(userId.toByteArray(Charsets.UTF_8))
            .take(8).joinToString("") { "%02x".format(it) }

    fun recentTokens(): Map<String, Int> {
        val now = System.currentTimeMillis()
        // Pruning happens only here, so a stale token stays until the next call or stop. Example:
        // a token seen at 10_000 ms and read at 40_001 ms has age 30_001 > 30_000 and is removed,
        // while one aged exactly 30_000 stays.
        seen.entries.removeIf { now - it.value.at > SEEN_TTL_MS }
        return seen.mapValues { it.value.rssi }
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun start(context: Context, userId: String): Availability {
        val state = availability(context)
        // A non-ready state also resets the stored callbacks, the running flag and the seen map
        // from any earlier session.
        if (state != Availability.READY) {
            stop(context)
            return state
        }
        if (running || userId.isBlank()) return state
        val bluetoothAdapter = adapter(context) ?: return Availability.UNSUPPORTED
        try {
            val token = tokenFor(userId)
            // Turns the 16 hex characters back into 8 raw bytes. For example, "a1ff" becomes 0xA1
            // and 0xFF, with toByte wrapping 255 to -1.
            val tokenBytes = token.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // A missing advertiser or scanner is skipped without error, and running still becomes
            // true.
            bluetoothAdapter.bluetoothLeAdvertiser?.let { advertiser ->
                val settings = AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .setConnectable(false)
                    .build()
                val data = AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .addServiceData(SERVICE_UUID, tokenBytes)
                    .build()
                val callback = object : AdvertiseCallback() {
                    override fun onStartFailure(errorCode: Int) {
                        Log.w(TAG, "Advertise failed: $errorCode")
                    }
                }
                advertiser.startAdvertising(settings, data, callback)
                advertiseCallback = callback
            }
            // Empty data and mask match any payload under the service UUID, so the length is
            // checked in the callback instead.
            bluetoothAdapter.bluetoothLeScanner?.let { scanner ->
                val filter = ScanFilter.Builder()
                    .setServiceData(SERVICE_UUID, ByteArray(0), ByteArray(0))
                    .build()
                val settings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()
                val callback = object : ScanCallback() {
                    override fun onScanResult(callbackType: Int, result: ScanResult?) {
                        val record = result?.scanRecord ?: return
                        val bytes = record.getServiceData(SERVICE_UUID) ?: return
                        val beacon = bytes.joinToString("") { "%02x".format(it) }
                        // Only 8-byte payloads count, and this device's own token is excluded. A
                        // repeat sighting overwrites the earlier RSSI and time.
                        if (beacon.length == 16 && beacon != tokenFor(userId)) {
                            seen[beacon] = Seen(result.rssi, System.currentTimeMillis())
                        }
                    }
                    override fun onScanFailed(errorCode: Int) {
                        Log.w(TAG, "Scan failed: $errorCode")
                    }
                }
                scanner.startScan(listOf(filter), settings, callback)
                scanCallback = callback
            }
            running = true
        } catch (error: Exception) {
            Log.w(TAG, "Could not start Bluetooth discovery: ${error.message}")
            stop(context)
        }
        return state
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun stop(context: Context) {
        try {
            val bluetoothAdapter = adapter(context)
            // Without permissions or an enabled adapter the system stop calls are skipped, but the
            // local state below is reset regardless.
            if (hasPermissions(context) && bluetoothAdapter?.isEnabled == true) {
                advertiseCallback?.let { bluetoothAdapter.bluetoothLeAdvertiser?.stopAdvertising(it) }
                scanCallback?.let { bluetoothAdapter.bluetoothLeScanner?.stopScan(it) }
            }
        } catch (_: Exception) {}
        advertiseCallback = null
        scanCallback = null
        running = false
        seen.clear()
    }
}
