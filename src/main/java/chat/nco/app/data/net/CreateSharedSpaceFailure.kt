/*
 * Reports a transport failure with no space, defaulting the message to "network_error".
 */
package chat.nco.app.data.net

import java.io.IOException

internal fun createSharedSpaceFailure(
    onComplete: (ServerSharedSpace?, String?) -> Unit,
    e: IOException,
) {
    onComplete(null, e.message ?: "network_error")
}
