/*
 * This returns a Boolean callback that toggles the group's lock in DemoDataRepository. The
 * callback does not read its argument; the toast text comes from the captured isGroupLocked value.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context

internal fun toggleGroupLockChange(
    context: Context,
    groupId: String,
    isGroupLocked: Boolean
): (Boolean) -> Unit = {
    chat.nco.app.data.repository.DemoDataRepository.toggleLockChat(groupId)
    android.widget.Toast.makeText(
        context,
        if (!isGroupLocked) "Group chat locked" else "Group chat unlocked",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
