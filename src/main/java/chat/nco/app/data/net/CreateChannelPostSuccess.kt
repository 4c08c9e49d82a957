/*
 * Delivers a created channel post to onComplete without any error.
 */
package chat.nco.app.data.net

internal fun createChannelPostSuccess(onComplete: (ServerChannelPost?, String?) -> Unit, post: ServerChannelPost) {
  onComplete(post, null)
}
