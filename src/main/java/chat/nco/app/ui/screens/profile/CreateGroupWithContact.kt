/*
 * Closes the dialog, has the repository create a group named after the contact that holds only its
 * id, then shows a toast.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import chat.nco.app.data.repository.DemoDataRepository

fun createGroupWithContact(
    contactName: String,
    contactId: String,
    context: Context,
    showAddToGroupDialog: MutableState<Boolean>
) {
    showAddToGroupDialog.value = false
    // Create a new group with this contact
    DemoDataRepository.createGroup(
        "New Group with $contactName",
        listOf(contactId)
    )
    // The toast always shows, because createGroup's outcome is never checked.
    Toast.makeText(context, "New group created with $contactName! 👥", Toast.LENGTH_SHORT).show()
}
