/*
 * Passes an IO failure's message, or a fixed fallback code, to onError.
 */
package chat.nco.app.data.net

import java.io.IOException

internal fun reportStatusesFailure(onError: (String) -> Unit, e: IOException) {
    onError(e.message ?: "network_error")
}
