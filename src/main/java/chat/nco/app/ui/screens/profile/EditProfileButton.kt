/*
 * Renders a Cancel text button that closes the profile edit dialog by setting the caller's shared
 * visibility flag to false.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import chat.nco.app.R

@Composable fun EditProfileButton(
    showEditProfileDialog: MutableState<Boolean>,
) {
    // The click only sets the flag to false and saves nothing, so any profile text already entered
    // is left alone.
    TextButton(
        onClick = { showEditProfileDialog.value = false },
        content = { Text(stringResource(R.string.common_cancel)) },
    )
}
