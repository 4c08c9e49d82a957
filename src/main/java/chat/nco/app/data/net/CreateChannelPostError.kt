/*
 * Reports a server error for channel post creation with no post.
 */
package chat.nco.app.data.net

internal fun createChannelPostError(onComplete: (ServerChannelPost?, String?) -> Unit, body: String) {
  onComplete(null, "Error: $body")
}
