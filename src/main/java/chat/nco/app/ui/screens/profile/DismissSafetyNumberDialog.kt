/*
 * Hides the safety-number dialog by setting its shared visibility flag to false.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

fun dismissSafetyNumberDialog(showSafetyNumberDialog: MutableState<Boolean>) {
    showSafetyNumberDialog.value = false
}
