/*
 * Handles the add-group confirm click. A blank title gets a toast and nothing else; otherwise
 * DemoDataRepository is asked to add the trimmed title to the community in
 * activeCommunityIdForGroup, which must already be non-null. AddGroupResultHandler then reports
 * the outcome by toast.
 */
package chat.nco.app.ui.screens.communities

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import chat.nco.app.data.repository.DemoDataRepository

internal class AddGroupAction(
    private val context: Context,
    private val newGroupTitle: MutableState<String>,
    private val activeCommunityIdForGroup: MutableState<String?>,
    private val showAddGroupDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (newGroupTitle.value.isBlank()) {
            Toast.makeText(context, "कृपया ग्रुप का नाम दर्ज करें", Toast.LENGTH_SHORT).show()
            return
        }

        // The third parameter is left at its default value.
        DemoDataRepository.addGroupToCommunity(
            communityId = activeCommunityIdForGroup.value!!,
            title = newGroupTitle.value.trim(),
            onResult = AddGroupResultHandler(context)
        )
        // The dialog closes and its fields reset as soon as the request is issued, without waiting
        // for the result callback.
        showAddGroupDialog.value = false
        newGroupTitle.value = ""
        activeCommunityIdForGroup.value = null
    }
}
