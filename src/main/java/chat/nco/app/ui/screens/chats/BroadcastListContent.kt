/*
 * Draws a stateless form for a broadcast list: a name field and a scrollable checklist of eligible
 * chats, capped at 420 dp tall. Neither the name nor the selection is held here; each edit goes up
 * through the callbacks and only appears once the caller recomposes with new values. Recipients
 * are tracked by chat id, and every toggle hands the caller a fresh set instead of changing the
 * one it passed in.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateTextSecondary

@Composable
internal fun BroadcastListContent(
    newBroadcastName: String,
    onNewBroadcastNameChange: (String) -> Unit,
    broadcastRecipients: Set<String>,
    onRecipientsChange: (Set<String>) -> Unit,
    eligibleChats: List<ChatSummary>
) {
    // The height cap and the list's weight below work together: the header rows keep their natural
    // size and the list gets whatever is left, up to 420 dp in all.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Give your broadcast list a name and select recipient contacts:",
            color = SlateTextSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(10.dp))

        OutlinedTextField(
            value = newBroadcastName,
            onValueChange = onNewBroadcastNameChange,
            label = { Text("Broadcast List Name") },
            placeholder = { Text("e.g. VIP meetup crew") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(12.dp))
        // The count is the size of the set passed in, so it can include ids that are not among
        // eligibleChats.
        Text(
            "Select Recipients (${broadcastRecipients.size} selected):",
            color = GapporaCommBlue,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(modifier = Modifier.height(6.dp))

        // With fill = false the list shrinks to its rows when few chats are eligible, rather than
        // stretching to the remaining height; with many chats it stops at that height and scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            content = {
                eligibleChats.forEach { chat ->
                    item {
                        // Selection is read from the caller's set at composition time, and the
                        // row's click handler below uses this captured value.
                        val isSelected = broadcastRecipients.contains(chat.id)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Copying leaves the caller's set untouched, so the caller
                                    // receives a new object. For example, with {a} selected,
                                    // tapping row b sends {a, b}, and tapping row a sends an empty
                                    // set.
                                    val nextSet = broadcastRecipients.toMutableSet()
                                    if (isSelected) {
                                        nextSet.remove(chat.id)
                                    } else {
                                        nextSet.add(chat.id)
                                    }
                                    onRecipientsChange(nextSet)
                                }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkbox acts on the checked value it is given, not on the
                            // captured isSelected, yet it reaches the same result as tapping the
                            // row.
                            Checkbox(
                                checked = isSelected,
                                onCheckedChange = { checked ->
                                    val nextSet = broadcastRecipients.toMutableSet()
                                    if (checked) {
                                        nextSet.add(chat.id)
                                    } else {
                                        nextSet.remove(chat.id)
                                    }
                                    onRecipientsChange(nextSet)
                                }
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // The weight gives the text column the rest of the row's width after
                            // the checkbox and spacer.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    chat.title,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                // A chat with no phone number still gets this second line, shown
                                // as an empty string.
                                Text(
                                    chat.phoneNumber ?: "",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}
