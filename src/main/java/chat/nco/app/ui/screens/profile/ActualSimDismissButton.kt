/*
 * Renders a Cancel text button for the actual SIM edit dialog, which closes it by setting the
 * caller's shared visibility flag to false.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import chat.nco.app.R

@Composable fun ActualSimDismissButton(
    showEditActualSimDialog: MutableState<Boolean>,
) {
    // This button can only clear the flag, so reopening the dialog has to be done by whoever owns
    // the state.
    TextButton(
        onClick = { showEditActualSimDialog.value = false },
        content = { Text(stringResource(R.string.common_cancel)) },
    )
}
