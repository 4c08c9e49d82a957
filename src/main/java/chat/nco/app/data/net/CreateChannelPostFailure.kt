/*
 * Reports a network failure, falling back to "network_error" without message.
 */
package chat.nco.app.data.net

import java.io.IOException

internal fun createChannelPostFailure(onComplete: (ServerChannelPost?, String?) -> Unit, e: IOException) {
  onComplete(null, e.message ?: "network_error")
}
