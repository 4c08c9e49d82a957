/*
 * Wraps an HTTP response so that invoking it reports its status code to onError.
 */
package chat.nco.app.data.net

import okhttp3.Response

internal class FetchConversationsOnServerError(
    private val onError: (String) -> Unit,
    private val response: Response
) : () -> Unit {
    override fun invoke() { onError("Server error: ${response.code}") }
}
