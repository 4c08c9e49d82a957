/*
 * Shows a Create button that builds a group from the caller's name and selection state, then
 * closes the dialog and clears that state so the next opening starts empty.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.GapporaCommBlue

@Composable
internal fun CreateGroupButton(
    context: Context,
    newGroupName: MutableState<String>,
    selectedChatIds: MutableState<Set<String>>,
    showNewGroupDialog: MutableState<Boolean>
) {
    Button(
        onClick = {
            val name = if (newGroupName.value.isNotBlank()) newGroupName.value.trim() else "Family & Friends"
            DemoDataRepository.createGroup(name, selectedChatIds.value.toList())
            showNewGroupDialog.value = false
            newGroupName.value = ""
            selectedChatIds.value = emptySet()
            Toast.makeText(context, "Group \"$name\" created! 👥", Toast.LENGTH_SHORT).show()
        },
        colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue)
    ) {
        Text("Create", color = Color.White, style = MaterialTheme.typography.labelMedium)
    }
}
