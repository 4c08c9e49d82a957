/*
 * Holds a parsed conversation list and passes it to onSuccess when invoked.
 */
package chat.nco.app.data.net

internal class FetchConversationsOnSuccess(
    private val onSuccess: (List<ServerConversation>) -> Unit,
    private val result: List<ServerConversation>
) : () -> Unit {
    override fun invoke() { onSuccess(result) }
}
