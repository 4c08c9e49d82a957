/*
 * Wraps a non-2xx response as a suspend block that reports null details with "Error: " followed by
 * the HTTP status code.
 */
package chat.nco.app.data.net

import kotlinx.coroutines.CoroutineScope
import okhttp3.Response

internal class GroupDetailsHttpError(
    private val onComplete: (GroupDetails?, String?) -> Unit,
    private val response: Response
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onComplete(null, "Error: ${response.code}")
    }
}
