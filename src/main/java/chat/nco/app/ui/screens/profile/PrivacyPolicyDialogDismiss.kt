/*
 * Renders a Close text button that hides the privacy policy dialog by setting the caller's shared
 * visibility flag to false.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import chat.nco.app.R

@Composable fun PrivacyPolicyDialogDismiss(
    showPrivacyPolicyDialog: MutableState<Boolean>,
) {
    // The flag belongs to the caller, so the button only clears it and never sets it back to true.
    TextButton(
        onClick = { showPrivacyPolicyDialog.value = false },
        content = { Text(stringResource(R.string.common_close)) },
    )
}
