/*
 * Reports a channel request failure with no channel and the exception message, else
 * "network_error".
 */
package chat.nco.app.data.net

import java.io.IOException

internal fun reportChannelFailure(onComplete: (ServerChannel?, String?) -> Unit, e: IOException) {
    onComplete(null, e.message ?: "network_error")
}
