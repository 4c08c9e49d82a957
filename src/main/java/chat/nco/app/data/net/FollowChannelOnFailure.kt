/*
 * Reports a failed follow request as false with the exception message or "network_error".
 */
package chat.nco.app.data.net

import java.io.IOException

internal fun followChannelOnFailure(onComplete: (Boolean, String?) -> Unit, e: IOException) {
    onComplete(false, e.message ?: "network_error")
}
