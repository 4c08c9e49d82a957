/*
 * Reports a response parsing failure with no post to onComplete.
 */
package chat.nco.app.data.net

internal fun createChannelPostParseError(onComplete: (ServerChannelPost?, String?) -> Unit, e: Exception) {
  onComplete(null, "Parse error: ${e.message}")
}
