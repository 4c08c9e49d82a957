/*
 * Maps a transport failure to a false onComplete carrying the error message.
 */
package chat.nco.app.data.net

import java.io.IOException

private fun removeGroupMemberOnFailure(
    onComplete: (Boolean, String?) -> Unit,
    e: IOException
) { onComplete(false, e.message ?: "network_error") }
