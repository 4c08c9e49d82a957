/*
 * Draws the dialog's confirm button in the theme's accent colour; pressing it runs
 * CreateCommunityAction over the same name, selection and visibility states, so the create step
 * and the dialog share one set of values.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.nco.app.ui.theme.GapporaCommBlue

@Composable
internal fun CreateCommunityButton(
    context: Context,
    newCommunityName: MutableState<String>,
    selectedChatIds: MutableState<Set<String>>,
    showNewCommunityDialog: MutableState<Boolean>
) {
    Button(
        colors = ButtonDefaults.buttonColors(
            containerColor = GapporaCommBlue
        ),
        onClick = CreateCommunityAction(context, newCommunityName, selectedChatIds, showNewCommunityDialog),
        content = { Text("Create") }
    )
}
