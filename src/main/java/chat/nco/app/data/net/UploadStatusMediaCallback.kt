/*
 * Turns the OkHttp reply to a media upload into a call to onError or onSuccess, posted to the main
 * dispatcher through GapporaLiveClient.scope because OkHttp runs these callbacks on its own
 * thread.
 */
package chat.nco.app.data.net

import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UploadStatusMediaCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (mediaId: String, mediaUrl: String) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) {
            onError(e.message ?: "network_error")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) {
                onError("Upload failed: HTTP ${response.code}")
            }
            // The body is never read on this path, so the response is closed by hand before
            // returning.
            response.close()
            return
        }
        try {
            val bodyStr = response.body?.string() ?: ""
            val obj = JsonParser.parseString(bodyStr).asJsonObject
            // Absent fields are not errors: a missing media_id or media_url reaches onSuccess as
            // an empty string, so callers must check for that.
            val mediaId = obj.get("media_id")?.asString ?: ""
            val mediaUrl = obj.get("media_url")?.asString ?: ""
            GapporaLiveClient.scope.launch(Dispatchers.Main) {
                onSuccess(mediaId, mediaUrl)
            }
        } catch (e: Exception) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) {
                onError("Parse error: ${e.message}")
            }
        }
    }
}
