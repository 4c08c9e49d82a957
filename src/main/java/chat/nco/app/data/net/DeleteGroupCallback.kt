/*
 * Turns an OkHttp result into one (success, message) call on the main dispatcher, where the
 * message is the exception text, the raw error body, or null on success.
 */
package chat.nco.app.data.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DeleteGroupCallback(
    private val onComplete: (Boolean, String?) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(false, e.message) }
    }

    override fun onResponse(call: Call, response: Response) {
        val ok = response.isSuccessful
        // The body is read before switching to Main, so the launched block only uses captured
        // values; a missing body gives an empty string.
        val body = response.body?.string() ?: ""
        GapporaLiveClient.scope.launch(Dispatchers.Main) {
            if (ok) onComplete(true, null) else onComplete(false, body)
        }
    }
}
