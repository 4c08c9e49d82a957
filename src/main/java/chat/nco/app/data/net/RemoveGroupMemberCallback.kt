/*
 * Turns an HTTP call's outcome into one callback on the main dispatcher: true with null for a
 * successful status, or false with the exception message or response body text otherwise.
 */
package chat.nco.app.data.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RemoveGroupMemberCallback(private val onComplete: (Boolean, String?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) {
            onComplete(false, e.message)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val ok = response.isSuccessful
        // The body is read here on OkHttp's callback thread, not on Main; on success the text is
        // discarded.
        val err = response.body?.string().orEmpty()
        GapporaLiveClient.scope.launch(Dispatchers.Main) {
            onComplete(ok, if (ok) null else err)
        }
    }
}
