/*
 * Reports a profile update's outcome through onResult on Dispatchers.Main, pairing success with
 * null, or failure with an error message taken from the server's JSON.
 */
package chat.nco.app.data.net

import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UpdateProfileOnServerCallback(
    private val onResult: (Boolean, String?) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) {
            onResult(false, e.message ?: "network_error")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val ok = response.isSuccessful
        var msg: String? = null
        if (!ok) {
            try {
                val body = response.body?.string().orEmpty()
                // Expects a body like {"error":"..."}; a missing error field leaves msg null, and
                // a non-JSON body or a non-string error value is swallowed by the catch.
                val json = GapporaLiveClient.gson.fromJson(body, JsonObject::class.java)
                msg = json?.get("error")?.asString
            } catch (_: Exception) {
                // ignore
            }
            // Fallback example: a 500 with no usable error field gives "server_500".
            if (msg == null) msg = "server_${response.code}"
        }
        response.close()
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onResult(ok, msg) }
    }
}
