/*
 * Wraps a parsing exception as a suspend block that reports null details with "Parse error: "
 * followed by its message.
 */
package chat.nco.app.data.net

import kotlinx.coroutines.CoroutineScope

internal class GroupDetailsParseError(
    private val onComplete: (GroupDetails?, String?) -> Unit,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onComplete(null, "Parse error: ${e.message}")
    }
}
