/*
 * Reports a failed group-delete request as (false, message), defaulting to network_error, on the
 * main dispatcher.
 */
package chat.nco.app.data.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun deleteGroupOnFailure(onComplete: (Boolean, String?) -> Unit, e: IOException) {
    GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(false, e.message ?: "network_error") }
}
