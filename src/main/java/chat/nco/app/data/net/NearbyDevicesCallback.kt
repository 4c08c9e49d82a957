/*
 * Parses the nearby_devices array of a server reply into NearbyPeerDevice values and hands the
 * list to onResult, launched on Dispatchers.Main in GapporaLiveClient.scope. A network failure, a
 * non-success status or a parsing exception all produce an empty list, so the caller cannot tell
 * an error apart from no devices.
 */
package chat.nco.app.data.net

import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class NearbyDevicesCallback(
    private val onResult: (List<NearbyPeerDevice>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(emptyList()) }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(emptyList()) }
                return
            }
            // An empty body makes fromJson return null. A reply without nearby_devices makes arr
            // null, and both cases yield an empty list.
            val arr = GapporaLiveClient.gson.fromJson(bodyText, JsonObject::class.java)
                ?.getAsJsonArray("nearby_devices")
            val list = mutableListOf<NearbyPeerDevice>()
            arr?.forEach { el ->
                val obj = el.asJsonObject
                // takeUnless turns an explicit JSON null into the same result as a missing field,
                // since asString on JsonNull would throw.
                val uid = obj.get("user_id")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
                val uname = obj.get("username")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
                val phone = obj.get("phone_number")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
                // Missing or null values take these defaults, for example signal 90 and transport
                // "Wi-Fi LAN".
                val carrier = obj.get("carrier")?.takeUnless { it.isJsonNull }?.asString ?: "Jio 5G"
                val model = obj.get("device_model")?.takeUnless { it.isJsonNull }?.asString ?: "Android"
                // A non-numeric signal_strength throws, and the whole reply then becomes an empty
                // list.
                val signal = obj.get("signal_strength")?.takeUnless { it.isJsonNull }?.asInt ?: 90
                val transport = obj.get("transport")?.takeUnless { it.isJsonNull }?.asString ?: "Wi-Fi LAN"
                // Entries without a user id are skipped
                if (uid.isNotEmpty()) {
                    list.add(
                        NearbyPeerDevice(
                            userId = uid,
                            username = uname,
                            phoneNumber = phone,
                            carrier = carrier,
                            deviceModel = model,
                            signalStrength = signal,
                            transport = transport
                        )
                    )
                }
            }
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(list) }
        } catch (_: Exception) {
            // Entries already parsed are discarded, so onResult gets an empty list and no partial
            // one.
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(emptyList()) }
        }
    }
}
