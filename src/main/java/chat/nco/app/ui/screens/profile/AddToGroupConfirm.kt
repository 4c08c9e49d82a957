package chat.nco.app.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.repository.DemoDataRepository

/**
 * Setting the shared flag to false dismisses the dialog on the caller's next recomposition.
 * The contact (its chat id resolves to the peer's user id) is added to [group] on the server.
 */
fun addToGroupConfirm(context: Context, contactName: String, showAddToGroupDialog: MutableState<Boolean>, group: ChatSummary, contactId: String) {
    showAddToGroupDialog.value = false
    DemoDataRepository.addGroupMembers(group.id, DemoDataRepository.resolveUserIds(listOf(contactId))) { ok ->
        if (ok) GapporaLiveClient.runOnMain {
            Toast.makeText(context, "$contactName added to ${group.title} 🚀", Toast.LENGTH_SHORT).show()
        }
    }
}
