/*
 * Turns a fetch error into an empty viewer list for the caller and discards the message.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.ServerStatusViewer

internal class StatusViewersFailure(
    private val onResult: (List<ServerStatusViewer>) -> Unit,
) : Function1<String, Unit> {
    override fun invoke(it: String) { onResult(emptyList()) }
}
