/*
 * Reports a network failure as an empty list, defaulting the message to "network_error".
 */
package chat.nco.app.data.net

import java.io.IOException

internal fun fetchSharedSpacesOnFailure(
    onComplete: (List<ServerSharedSpace>, String?) -> Unit,
    e: IOException,
) { onComplete(emptyList(), e.message ?: "network_error") }
