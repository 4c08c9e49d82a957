/*
 * Handles the choice to share a location from the dialog. It closes the dialog first, then passes
 * a SendLocationAction for this conversation to withLocationPermission, along with the permission
 * launcher and the pending-action holder.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class RequestLocationAction(
    private val showLocationDialog: MutableState<Boolean>,
    private val conversationId: String,
    private val context: Context,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pendingLocationAction: MutableState<(() -> Unit)?>
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden before the permission step starts.
        showLocationDialog.value = false
        val sendLocationAfterGrant = SendLocationAction(conversationId)
        withLocationPermission(
            context,
            locationPermissionLauncher,
            pendingLocationAction,
            sendLocationAfterGrant
        )
    }
}
