/*
 * Shows a "Privacy Settings" text button that opens the privacy dialog through a shared Boolean
 * state.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun PrivacyDialogButton(showPrivacyDialog: MutableState<Boolean>, secondaryTextColor: androidx.compose.ui.graphics.Color) {
    // The click only sets the flag to true, so closing the dialog is left to whoever observes this
    // state.
    TextButton(onClick = { showPrivacyDialog.value = true }) {
        Text(
            "Privacy Settings",
            color = secondaryTextColor
        )
    }
}
