/*
 * Reports an IOException to onComplete as a null result plus an error message.
 */
package chat.nco.app.data.net

import java.io.IOException

internal class SharedSpaceFailure(
    private val onComplete: (ServerSharedSpace?, String?) -> Unit,
    private val e: IOException
) {
    fun run() {
        onComplete(null, e.message ?: "network_error")
    }
}
