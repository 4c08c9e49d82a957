package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

/** Click action that opens the reset confirmation dialog. */
internal fun showResetConfirmationAction(
    showResetConfirmationDialog: MutableState<Boolean>
): () -> Unit = {
    showResetConfirmationDialog.value = true
}
