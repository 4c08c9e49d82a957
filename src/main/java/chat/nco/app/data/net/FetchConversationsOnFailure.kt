package chat.nco.app.data.net

import java.io.IOException

/**
 * Reports a network failure of [GapporaLiveClient.fetchConversations] to [onError].
 */
internal class FetchConversationsOnFailure(
    private val onError: (String) -> Unit,
    private val e: IOException
) : () -> Unit {
    /**
     * Falls back to fixed text when the exception carries no message.
     */
    override fun invoke() { onError(e.message ?: "Failed to fetch conversations") }
}
