/*
 * Relays a group-delete outcome on the main dispatcher, passing the body as the error only when ok
 * is false.
 */
package chat.nco.app.data.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun deleteGroupOnResponse(onComplete: (Boolean, String?) -> Unit, ok: Boolean, body: String) {
    GapporaLiveClient.scope.launch(Dispatchers.Main) { onComplete(ok, if (ok) null else body) }
}
