/*
 * Saves an edited group title and description through DemoDataRepository and reports the outcome
 * with a toast. Both texts are trimmed first, and a blank title stops the save. On success it
 * hides the edit dialog and calls refreshDetails with the shared isLoading and groupDetails state.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import chat.nco.app.data.net.GroupDetails
import chat.nco.app.data.repository.DemoDataRepository

internal class SaveGroupInfoAction(
    private val groupId: String,
    private val editTitleText: MutableState<String>,
    private val editDescText: MutableState<String>,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val groupDetails: MutableState<GroupDetails?>,
    private val showEditInfoDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val newTitle = editTitleText.value.trim()
        val newDesc = editDescText.value.trim()
        // A title of only spaces, such as "   ", trims to empty and returns without calling the
        // repository or showing any message, while an empty description is still sent.
        if (newTitle.isNotBlank()) {
            // Results arrive through this callback, so the dialog and toasts change only after the
            // repository reports ok.
            DemoDataRepository.updateGroupInfo(groupId, newTitle, newDesc) { ok ->
                if (ok) {
                    showEditInfoDialog.value = false
                    refreshDetails(groupId, isLoading, groupDetails)
                    Toast.makeText(context, "Group info updated", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Failed to update group info", Toast.LENGTH_SHORT).show()
                }
            }
            // The dialog closes only after a successful update; a failed update shows a
            // message and keeps the dialog open with the edits.
        }
    }
}
