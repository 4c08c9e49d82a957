/*
 * Renders a selectable contact list for a privacy scope inside a lazy column, one row per contact
 * with a checkbox and the contact's title. The caller owns the scope and both id sets as
 * MutableState, and this code only reads and replaces them. Which set a row toggles is decided
 * each time it is read, so changing the scope re-points every row. Writing a new set makes the
 * affected rows recompose with the updated checked value.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import chat.nco.app.data.models.ChatSummary

/**
 * Implementing the function type lets an instance be passed directly as a lazy list content
 * lambda.
 */
internal class ContactListContent(
    val contacts: List<ChatSummary>,
    val privacyScopeSelection: MutableState<String>,
    val tempExcluded: MutableState<Set<String>>,
    val tempIncluded: MutableState<Set<String>>,
    val primaryTextColor: Color
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are keyed by contact id, so row state follows the contact when the list reorders,
        // and ids must be unique because Compose rejects duplicate keys.
        lazyColumn.items(
            count = contacts.size,
            key = { index -> contacts[index].id }
        ) { index ->
            val c = contacts[index]
            // "contacts_except" edits the excluded set, any other scope the included set
            val checked = if (privacyScopeSelection.value == "contacts_except") {
                tempExcluded.value.contains(c.id)
            } else {
                tempIncluded.value.contains(c.id)
            }
            // The lambda captures checked, so it is re-created whenever checked changes. For
            // example, while checked is true, a click removes c.id.
            val onClick = remember(checked, c) {
                {
                    if (privacyScopeSelection.value == "contacts_except") {
                        // Assigning a new set rather than mutating the existing one is what
                        // notifies Compose of the change.
                        tempExcluded.value =
                            if (checked) tempExcluded.value - c.id else tempExcluded.value + c.id
                    } else {
                        tempIncluded.value =
                            if (checked) tempIncluded.value - c.id else tempIncluded.value + c.id
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // This lambda is keyed only on c because it reads the scope and sets at call time
                // and gets the new state as its argument.
                val onCheckedChange = remember(c) {
                    { isNowChecked: Boolean ->
                        if (privacyScopeSelection.value == "contacts_except") {
                            tempExcluded.value =
                                if (isNowChecked) tempExcluded.value + c.id else tempExcluded.value - c.id
                        } else {
                            tempIncluded.value =
                                if (isNowChecked) tempIncluded.value + c.id else tempIncluded.value - c.id
                        }
                    }
                }
                // The row click and the checkbox write the same set, so tapping either one toggles
                // the contact.
                Checkbox(
                    checked = checked,
                    onCheckedChange = onCheckedChange
                )
                Spacer(Modifier.width(8.dp))
                Text(text = c.title, style = MaterialTheme.typography.bodySmall, color = primaryTextColor)
            }
        }
    }
}
