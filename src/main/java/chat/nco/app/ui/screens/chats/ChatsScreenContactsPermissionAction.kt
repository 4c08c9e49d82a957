/*
 * Wraps the contacts permission launcher as a plain no-argument action, so invoking it requests
 * READ_CONTACTS.
 */
package chat.nco.app.ui.screens.chats

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ChatsScreenContactsPermissionAction(
    private val contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {
    override fun invoke() {
        contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }
}
