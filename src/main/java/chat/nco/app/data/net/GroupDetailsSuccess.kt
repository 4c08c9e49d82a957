/*
 * Wraps parsed GroupDetails as a suspend block that passes them to onComplete with a null error
 * string.
 */
package chat.nco.app.data.net

import kotlinx.coroutines.CoroutineScope

internal class GroupDetailsSuccess(
    private val onComplete: (GroupDetails?, String?) -> Unit,
    private val details: GroupDetails
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onComplete(details, null)
    }
}
