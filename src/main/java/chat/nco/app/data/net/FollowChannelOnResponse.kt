/*
 * Passes the HTTP success flag to onComplete, always with a null message.
 */
package chat.nco.app.data.net

import okhttp3.Response

internal fun followChannelOnResponse(onComplete: (Boolean, String?) -> Unit, response: Response) {
    onComplete(response.isSuccessful, null)
}
