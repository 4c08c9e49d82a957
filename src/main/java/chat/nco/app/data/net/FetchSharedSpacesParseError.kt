/*
 * Reports a parsing exception as an empty list plus its message.
 */
package chat.nco.app.data.net

internal fun fetchSharedSpacesParseError(
    onComplete: (List<ServerSharedSpace>, String?) -> Unit,
    e: Exception,
) { onComplete(emptyList(), "Parse error: ${e.message}") }
