/*
 * Turns an OkHttp result into onSuccess or onError, both run on the main dispatcher through the
 * shared client coroutine scope, so the lambdas can touch UI state.
 */
package chat.nco.app.data.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RecordStatusViewCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        GapporaLiveClient.scope.launch(Dispatchers.Main) { onError(e.message ?: "network_error") }
    }
    override fun onResponse(call: Call, response: Response) {
        // The body is never read, and code and isSuccessful come from the status line, so they
        // stay usable after closing.
        response.close()
        GapporaLiveClient.scope.launch(Dispatchers.Main) {
            if (response.isSuccessful) onSuccess() else onError("HTTP ${response.code}")
        }
    }
}
