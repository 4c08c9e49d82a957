/*
 * Parses a server's list of nearby devices into NearbyPeerDevice objects and passes that list to a
 * callback on the main dispatcher. A network error, an unsuccessful status or any exception while
 * parsing all produce an empty list instead of an error. Because of this, callers cannot tell a
 * failure apart from having no peers nearby.
 */
package chat.nco.app.data.net

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ResolveNearbyTokensCallback(private val onResult: (List<NearbyPeerDevice>) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(emptyList()) }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(emptyList()) }
                return
            }
            val obj = GapporaLiveClient.gson.fromJson(body, JsonObject::class.java)
            val devices = mutableListOf<NearbyPeerDevice>()
            // A missing nearby_devices array counts as empty. A non-object item makes asJsonObject
            // throw, which drops the whole list, including entries already parsed.
            val arr = obj.getAsJsonArray("nearby_devices") ?: JsonArray()
            arr.forEach { item ->
                val o = item.asJsonObject
                // Entries without a user id are skipped
                val uid = o.get("user_id")?.takeIf { !it.isJsonNull }?.asString ?: return@forEach
                // Null or missing text fields become empty strings, and device_model falls back to
                // "Android". The last two arguments are always 0 and "Bluetooth".
                devices.add(
                    NearbyPeerDevice(
                        uid,
                        o.get("username")?.takeIf { !it.isJsonNull }?.asString ?: "",
                        o.get("phone_number")?.takeIf { !it.isJsonNull }?.asString ?: "",
                        o.get("carrier")?.takeIf { !it.isJsonNull }?.asString ?: "",
                        o.get("device_model")?.takeIf { !it.isJsonNull }?.asString ?: "Android",
                        0,
                        "Bluetooth"
                    )
                )
            }
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(devices) }
        } catch (e: Exception) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(emptyList()) }
        }
    }
}
