/*
 * Reports a delete outcome on the main dispatcher: onSuccess for a 2xx response, otherwise onError
 * with the exception message ("network_error" if that is null) or "HTTP" plus the status code.
 */
package chat.nco.app.data.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DeleteStatusCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onError(e.message ?: "network_error") }
    }

    override fun onResponse(call: Call, response: Response) {
        response.close()
        // The status code stays readable after close, so a 404, for example, yields onError("HTTP
        // 404").
        GapporaLiveClient.scope.launch(Dispatchers.Main) { if (response.isSuccessful) onSuccess() else onError("HTTP ${response.code}") }
    }
}
