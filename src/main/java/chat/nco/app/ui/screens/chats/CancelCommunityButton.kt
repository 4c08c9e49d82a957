/*
 * Renders the Cancel button for the new-community dialog; remember keeps one closing action across
 * recompositions, bound to the state passed on first composition.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CancelCommunityButton(
    showNewCommunityDialog: MutableState<Boolean>
) {
    val onCancel = remember { CancelNewCommunityDialog(showNewCommunityDialog) }
    TextButton(
        onClick = onCancel,
        content = { Text("Cancel") }
    )
}
