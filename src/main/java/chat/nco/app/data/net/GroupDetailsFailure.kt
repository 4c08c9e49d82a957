/*
 * Wraps a transport IOException as a suspend block that reports null details with the exception
 * message, or "network_error" when there is none.
 */
package chat.nco.app.data.net

import java.io.IOException
import kotlinx.coroutines.CoroutineScope

internal class GroupDetailsFailure(
    private val onComplete: (GroupDetails?, String?) -> Unit,
    private val e: IOException
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onComplete(null, e.message ?: "network_error")
    }
}
