/*
 * Hides the add-to-group dialog by clearing its shared visibility flag.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

internal fun DismissAddToGroupDialog(showAddToGroupDialog: MutableState<Boolean>) {
    showAddToGroupDialog.value = false
}
