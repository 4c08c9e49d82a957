/*
 * Wraps a parse exception so that invoking it reports a Parse error message.
 */
package chat.nco.app.data.net

internal class FetchConversationsOnParseError(
    private val onError: (String) -> Unit,
    private val e: Exception
) : () -> Unit {
    override fun invoke() { onError("Parse error: ${e.message}") }
}
