/*
 * Reports a non-success HTTP status as an empty list plus its code.
 */
package chat.nco.app.data.net

import okhttp3.Response

internal fun fetchSharedSpacesHttpError(
    onComplete: (List<ServerSharedSpace>, String?) -> Unit,
    response: Response,
) { onComplete(emptyList(), "Error: ${response.code}") }
