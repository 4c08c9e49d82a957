/*
 * Parses a status-viewers response into ServerStatusViewer entries. Results go to onSuccess or
 * onError, each launched on Main in GapporaLiveClient.scope. Unlike the spaces callback, the HTTP
 * status is checked before the body is read.
 */
package chat.nco.app.data.net

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class StatusViewersCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (List<ServerStatusViewer>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) {
            onError(e.message ?: "network_error")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            // The response is closed because its body is never consumed on this path; the status
            // code is still readable afterwards.
            response.close()
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onError("HTTP ${response.code}") }
            return
        }
        try {
            val body = response.body?.string().orEmpty()
            // An empty body parses to JSON null, so asJsonObject throws and ends in the catch.
            val viewersArr = JsonParser.parseString(body)
                .asJsonObject
                .getAsJsonArray("viewers") ?: JsonArray()
            val out = viewersArr.mapNotNull { item ->
                val obj = item.asJsonObject
                // Entries without user_id are dropped, but an explicit null user_id throws and
                // fails the whole parse.
                val uid = obj["user_id"]?.asString ?: return@mapNotNull null
                // A missing or null username becomes "User", and a missing viewed_at becomes an
                // empty string.
                ServerStatusViewer(
                    userId = uid,
                    username = obj["username"]?.takeUnless { it.isJsonNull }?.asString ?: "User",
                    viewedAt = obj["viewed_at"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
                )
            }
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onSuccess(out) }
        } catch (e: Exception) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onError("Parse error: ${e.message}") }
        }
    }

}
