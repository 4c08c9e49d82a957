/*
 * Turns an upload response into either onSuccess(mediaId, mediaUrl) or onError(message), each
 * dispatched on Dispatchers.Main. Network failures, non-2xx codes and unparsable bodies all end in
 * onError.
 */
package chat.nco.app.data.net

import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UploadMediaFileCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (String, String) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onError(e.message ?: "network_error") }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            response.close()
            // response.code is still readable after close(), so a 413 reaches onError as "Upload
            // failed: HTTP 413".
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onError("Upload failed: HTTP ${response.code}") }
            return
        }
        try {
            val body = response.body?.string().orEmpty()
            val json = JsonParser.parseString(body).asJsonObject
            // A missing media_id or media_url field becomes an empty string rather than an error,
            // so onSuccess can receive blank values.
            val mediaId = json.get("media_id")?.asString.orEmpty()
            val mediaUrl = json.get("media_url")?.asString.orEmpty()
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onSuccess(mediaId, mediaUrl) }
        } catch (e: Exception) {
            GapporaLiveClient.scope.launch(Dispatchers.Main) { onError("Parse error: ${e.message}") }
        }
    }
}
