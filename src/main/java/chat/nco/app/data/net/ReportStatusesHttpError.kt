/*
 * Reports a non-success HTTP response to onError as its status code.
 */
package chat.nco.app.data.net

import okhttp3.Response

internal fun reportStatusesHttpError(onError: (String) -> Unit, response: Response) {
    onError("HTTP ${response.code}")
}
