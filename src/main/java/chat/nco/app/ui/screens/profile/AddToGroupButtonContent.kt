/*
 * Renders a text button labelled with the OK string; tapping it closes the add-to-group dialog by
 * setting its shared visibility flag to false.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import chat.nco.app.R

@Composable
internal fun AddToGroupButtonContent(showAddToGroupDialog: MutableState<Boolean>) {
    TextButton(
        onClick = remember { { showAddToGroupDialog.value = false } }
    ) { Text(stringResource(R.string.ok_cap)) }
}
