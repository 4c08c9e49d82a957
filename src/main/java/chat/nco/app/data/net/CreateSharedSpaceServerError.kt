/*
 * Reports a failed shared-space request with no space and the raw body prefixed.
 */
package chat.nco.app.data.net

internal fun createSharedSpaceServerError(
    onComplete: (ServerSharedSpace?, String?) -> Unit,
    body: String,
) {
    onComplete(null, "Server error: $body")
}
