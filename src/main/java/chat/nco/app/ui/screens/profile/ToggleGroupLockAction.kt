/*
 * The returned lambda toggles the group's lock in DemoDataRepository and shows a toast. The toast
 * text comes from the isGroupLocked value captured when the lambda was built.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context

private fun toggleGroupLockAction(
    context: Context,
    groupId: String,
    isGroupLocked: Boolean
): () -> Unit = {
    chat.nco.app.data.repository.DemoDataRepository.toggleLockChat(groupId)
    android.widget.Toast.makeText(
        context,
        if (!isGroupLocked) "Group chat locked" else "Group chat unlocked",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
