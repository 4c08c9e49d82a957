/*
 * Renders one selectable broadcast-recipient row whose checked state comes from a shared set of
 * chat ids held in a MutableState. Both the row click and the checkbox write back a new set with
 * this chat's id added or removed. Because the set lives outside the row, every row reading it
 * sees the same selection.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Item content for rendering an eligible broadcast recipient.
 */
@Composable
internal fun EligibleChatItemContent(
    chat: ChatSummary,
    broadcastRecipients: MutableState<Set<String>>
) {
    // Membership is computed once per composition, and the row's click lambda captures it, so a
    // row click flips the state relative to what was last drawn.
    val isChecked = broadcastRecipients.value.contains(chat.id)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Row click toggles the same selection as the checkbox.
            .clickable(onClick = {
                broadcastRecipients.value = if (isChecked) {
                    // Set minus returns a new set and the state is reassigned to it; for example
                    // {"a","b"} minus "a" gives {"b"}.
                    broadcastRecipients.value - chat.id
                } else {
                    // Adding an id that is already present yields an equal set, so the selection
                    // never holds duplicates.
                    broadcastRecipients.value + chat.id
                }
            })
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = isChecked,
            onCheckedChange = { checked ->
                broadcastRecipients.value = if (checked) {
                    // The checkbox supplies the requested state, so this branch follows checked
                    // rather than the captured isChecked.
                    broadcastRecipients.value + chat.id
                } else {
                    broadcastRecipients.value - chat.id
                }
            }
        )
        Spacer(modifier = Modifier.width(6.dp))
        // weight(1f) gives the text column all width left after the checkbox and spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = chat.title,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            // A null phone number falls back to the fixed label "Contact".
            Text(
                text = chat.phoneNumber ?: "Contact",
                color = SlateTextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // The divider follows every row, including the last one in the list.
    HorizontalDivider(
        color = SlateDivider.copy(alpha = 0.5f)
    )
}
