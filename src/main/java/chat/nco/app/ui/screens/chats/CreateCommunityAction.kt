/*
 * Runs when the user confirms a new community: it builds the name, passes it with the selected
 * chat ids to DemoDataRepository, then closes the dialog, clears the form state and shows a toast.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import chat.nco.app.data.repository.DemoDataRepository

internal class CreateCommunityAction(
    private val context: Context,
    private val newCommunityName: MutableState<String>,
    private val selectedChatIds: MutableState<Set<String>>,
    private val showNewCommunityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A blank name falls back to the default community title
        val name = if (newCommunityName.value.isBlank()) {
            "Gappora Community"
        } else {
            // Trimming turns "  Book club " into "Book club"; whitespace-only names take the
            // branch above.
            newCommunityName.value.trim()
        }
        DemoDataRepository.createCommunity(name, selectedChatIds.value.toList())
        showNewCommunityDialog.value = false
        // Clearing means the next opening starts blank.
        newCommunityName.value = ""
        selectedChatIds.value = emptySet()
        Toast.makeText(context, "Community created! 🌐", Toast.LENGTH_SHORT).show()
    }
}
