/*
 * Renders a Close text button that hides the terms dialog by setting the caller's shared
 * visibility flag to false.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import chat.nco.app.R

@Composable fun TermsDialogDismiss(
    showTermsDialog: MutableState<Boolean>,
) {
    // The label comes from the shared close string resource, which the other notice dialogs also
    // use.
    TextButton(
        onClick = { showTermsDialog.value = false },
        content = { Text(stringResource(R.string.common_close)) },
    )
}
