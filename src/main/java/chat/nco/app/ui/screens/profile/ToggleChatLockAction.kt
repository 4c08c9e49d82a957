/*
 * Toggles a contact's chat lock in DemoDataRepository, then shows a short Toast; isLocked is the
 * state before toggling, so false announces locking.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import android.widget.Toast

import chat.nco.app.data.repository.DemoDataRepository

internal fun ToggleChatLockAction(contactId: String, isLocked: Boolean, context: Context) {
    DemoDataRepository.toggleLockChat(contactId)
    Toast.makeText(
        context,
        if (!isLocked) "Chat Locked with PIN/Biometric 🔒" else "Chat Lock Removed 🔓",
        Toast.LENGTH_SHORT
    ).show()
}
