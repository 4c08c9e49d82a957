/*
 * Draws one row of a selectable chat list: a checkbox, then the chat title above a label saying
 * whether it is a group or a direct chat. The selection lives in the shared selectedChatIds list,
 * and both tapping the row and toggling the checkbox add or remove this chat's id there. Because
 * that list is snapshot state, the change makes the row recompose with its new checked state.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

@Composable
internal fun LazyItemScope.ChatListItemContent(
    items: List<ChatSummary>,
    selectedChatIds: SnapshotStateList<String>,
    index: Int
) {
    // index must lie inside items, or the lookup throws IndexOutOfBoundsException.
    val chat = items[index]
    // Checked state is not stored in the row but derived on each composition from whether the id
    // is in the shared list.
    val checkboxIsChecked = selectedChatIds.contains(chat.id)
    // The row click adds the id only when it is absent, so the list never gains a duplicate from
    // here.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Tapping the row flips the chat's selection
                if (checkboxIsChecked) selectedChatIds.remove(chat.id) else selectedChatIds.add(chat.id)
            }
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onCheckedChange receives the requested new state, which is the opposite of
        // checkboxIsChecked. For example, an unchecked row gives isChecked = true and the id is
        // added, so this path also avoids duplicates.
        Checkbox(
            checked = checkboxIsChecked,
            onCheckedChange = { isChecked ->
                if (isChecked) selectedChatIds.add(chat.id) else selectedChatIds.remove(chat.id)
            },
            colors = CheckboxDefaults.colors(
                checkedColor = GapporaCommBlue
            )
        )
        Spacer(modifier = Modifier.width(6.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = chat.title,
                color = SlateTextPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            // The label depends only on isGroup; the chat's other fields are not used here.
            Text(
                text = if (chat.isGroup) "Group" else "Direct Chat",
                color = SlateTextSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
