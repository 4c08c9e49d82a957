/*
 * Returns a click handler that opens the latest own status by its id when one exists, or else
 * shows the create dialog.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.UserStatusStory

private fun OpenMyStatus(
    latestMyStatus: UserStatusStory?,
    onStatusClick: (String) -> Unit,
    showCreateDialog: MutableState<Boolean>
): () -> Unit = {
    if (latestMyStatus != null) {
        onStatusClick(latestMyStatus.id)
    } else {
        showCreateDialog.value = true
    }
}
