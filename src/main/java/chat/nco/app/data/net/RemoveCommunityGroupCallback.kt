/*
 * Reports group removal to onComplete on the main thread. A transport failure gives false plus the
 * error message, and any HTTP response gives its 2xx check with a null message.
 */
package chat.nco.app.data.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RemoveCommunityGroupCallback(
    private val onComplete: (Boolean, String?) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(false, e.message ?: "network_error") }
    }
    override fun onResponse(call: Call, response: Response) {
        response.close()
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(response.isSuccessful, null) }
    }
}
