/*
 * Turns the OkHttp outcome of a role update into a single onComplete(success, message) call,
 * always posted to Dispatchers.Main through GapporaLiveClient.scope.
 */
package chat.nco.app.data.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UpdateGroupMemberRoleCallback(
    private val onComplete: (Boolean, String?) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(false, e.message ?: "network_error") }
    }

    override fun onResponse(call: Call, response: Response) {
        val ok = response.isSuccessful
        // The body is read here on the OkHttp thread because string() blocks; a missing body
        // becomes empty text.
        val body = response.body?.string().orEmpty()
        GapporaLiveClient.scope.launch(Dispatchers.Main) {
            onComplete(ok, if (ok) null else body)
        }
    }
}
