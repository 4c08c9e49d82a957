/*
 * Renders a Close text button that hides the grievance notice dialog by setting the caller's
 * shared visibility flag to false.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import chat.nco.app.R

@Composable fun GrievanceNoticeDialogDismiss(
    showGrievanceNoticeDialog: MutableState<Boolean>,
) {
    // Setting the flag makes any composable that reads it recompose and stop showing the dialog.
    TextButton(
        onClick = { showGrievanceNoticeDialog.value = false },
        content = { Text(stringResource(R.string.common_close)) },
    )
}
