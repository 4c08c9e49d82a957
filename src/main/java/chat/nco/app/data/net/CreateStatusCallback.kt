/*
 * Handles the reply to a status-creation request. It passes the new id and expires_at to
 * onSuccess, or a message to onError, on the main dispatcher.
 */
package chat.nco.app.data.net

import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class CreateStatusCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (String, String) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onError(e.message ?: "network_error") }
    }
    override fun onResponse(call: Call, response: Response) {
        // This path reports only the status code and never reads the body, so the response is
        // closed by hand.
        if (!response.isSuccessful) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onError("HTTP ${response.code}") }
            response.close()
            return
        }
        try {
            val body  = response.body?.string() ?: ""
            // An empty body parses to JsonNull, and asJsonObject then throws into the catch.
            val root  = JsonParser.parseString(body).asJsonObject
            val id    = root.get("id")?.asString ?: ""
            // Absent keys give empty strings. An explicit JSON null makes asString throw, which
            // reports a parse error instead.
            val exp   = root.get("expires_at")?.asString ?: ""
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onSuccess(id, exp) }
        } catch (e: Exception) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onError("Parse error: ${e.message}") }
        }
    }
}
