/*
 * Delivers a successfully parsed list with a null error.
 */
package chat.nco.app.data.net

internal fun fetchSharedSpacesOnResult(
    onComplete: (List<ServerSharedSpace>, String?) -> Unit,
    list: List<ServerSharedSpace>,
) { onComplete(list, null) }
