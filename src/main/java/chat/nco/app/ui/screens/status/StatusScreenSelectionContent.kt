/*
 * Renders the status-privacy picker. Three radio rows write a scope string into
 * mutablePrivacyScopeSelection. When that string is exactly "contacts_except" or
 * "only_share_with", a checkbox list of contactList appears below the radios. Each checkbox adds
 * or removes a contact id in either mutableTempExcludedContacts or mutableTempIncludedContacts,
 * picked by the current scope. The two sets are kept apart, so switching scope leaves the other
 * set as it was. The caller owns all three MutableState values; this code only reads them and
 * assigns new values, and each assignment triggers recomposition.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.nco.app.data.models.ChatSummary
import chat.nco.app.ui.theme.GapporaCommBlue

/**
 * Stateless apart from the passed-in MutableState holders, so the caller decides when the
 * temporary sets are committed or discarded.
 */
@Composable
internal fun SelectionContent(secondaryTextColor: Color, dividerColor: Color, mutablePrivacyScopeSelection: MutableState<String>, primaryTextColor: Color, contactList: List<ChatSummary>, mutableTempExcludedContacts: MutableState<Set<String>>, mutableTempIncludedContacts: MutableState<Set<String>>) {
    // The 60% height cap gives the Column a bounded height, which the LazyColumn's weight(1f)
    // below needs in order to take whatever space the header rows leave.
    Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.6f)) {
        Text(
            text = "Who can see your status updates? Changes will not affect status updates that you have already sent.",
            color = secondaryTextColor, style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(12.dp))

        // 1) My contacts
        Row(modifier = Modifier.fillMaxWidth().clickable { mutablePrivacyScopeSelection.value = "all_contacts" }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A stored "contacts" also marks this row, but clicking always writes "all_contacts",
            // so the value is normalised on the first selection.
            val selStandard = (mutablePrivacyScopeSelection.value == "all_contacts" || mutablePrivacyScopeSelection.value == "contacts")
            RadioButton(selected = selStandard, onClick = { mutablePrivacyScopeSelection.value = "all_contacts" })
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "My contacts (सभी संपर्क)", color = primaryTextColor, style = MaterialTheme.typography.bodyMedium)
        }

        // 2) My contacts except... (Exclusion List)
        Row(modifier = Modifier.fillMaxWidth().clickable { mutablePrivacyScopeSelection.value = "contacts_except" }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            val selExcept = (mutablePrivacyScopeSelection.value == "contacts_except")
            RadioButton(selected = selExcept, onClick = { mutablePrivacyScopeSelection.value = "contacts_except" })
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "My contacts except... (इन्हें छोड़कर)", color = primaryTextColor, style = MaterialTheme.typography.bodyMedium)
        }

        // 3) Only share with... (Inclusion List)
        Row(modifier = Modifier.fillMaxWidth().clickable { mutablePrivacyScopeSelection.value = "only_share_with" }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // As with the first row, "selective" lights this radio while a click stores
            // "only_share_with".
            val selSelected = (mutablePrivacyScopeSelection.value == "only_share_with" || mutablePrivacyScopeSelection.value == "selective")
            RadioButton(selected = selSelected, onClick = { mutablePrivacyScopeSelection.value = "only_share_with" })
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Only share with... (सिर्फ इनके साथ)", color = primaryTextColor, style = MaterialTheme.typography.bodyMedium)
        }

        // Only the two exact strings open the list, so a stored "selective" shows the third radio
        // selected without the checklist until the row is clicked.
        if (mutablePrivacyScopeSelection.value == "contacts_except" || mutablePrivacyScopeSelection.value == "only_share_with") {
            Spacer(modifier = Modifier.height(8.dp))
            HorizontalDivider(color = dividerColor)
            Spacer(modifier = Modifier.height(8.dp))

            // The title follows the same mode test that later picks which set the checkboxes read
            // and write.
            val listTitle = if (mutablePrivacyScopeSelection.value == "contacts_except")
                "Select contacts to exclude:" else "Select contacts to include:"

            Text(
                text = listTitle,
                color = GapporaCommBlue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall
            )
            Spacer(modifier = Modifier.height(4.dp))

            // Render Checkbox List
            LazyColumn(modifier = Modifier.weight(1f)) {
                // No key is given, so rows are identified by their position in contactList.
                items(contactList) { contact ->
                    val isChecked = if (mutablePrivacyScopeSelection.value == "contacts_except")
                        mutableTempExcludedContacts.value.contains(contact.id)
                    else
                        mutableTempIncludedContacts.value.contains(contact.id)

                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable {
                                // The row toggles using isChecked as read during composition. A
                                // checked id is removed and an unchecked id is added, and either
                                // way a new immutable set is built. Assigning that set is what
                                // triggers recomposition, since the old set is never mutated in
                                // place.
                                val currentSet = if (mutablePrivacyScopeSelection.value == "contacts_except") mutableTempExcludedContacts.value else mutableTempIncludedContacts.value
                                val newSet = if (isChecked) currentSet - contact.id else currentSet + contact.id
                                if (mutablePrivacyScopeSelection.value == "contacts_except") {
                                    mutableTempExcludedContacts.value = newSet
                                } else {
                                    mutableTempIncludedContacts.value = newSet
                                }
                            }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox uses the requested state it instead of isChecked, so adding
                        // an id already present or removing one that is absent just leaves an
                        // equal set.
                        Checkbox(checked = isChecked, onCheckedChange = {
                            val currentSet = if (mutablePrivacyScopeSelection.value == "contacts_except") mutableTempExcludedContacts.value else mutableTempIncludedContacts.value
                            val newSet = if (it) currentSet + contact.id else currentSet - contact.id
                            if (mutablePrivacyScopeSelection.value == "contacts_except") {
                                mutableTempExcludedContacts.value = newSet
                            } else {
                                mutableTempIncludedContacts.value = newSet
                            }
                        })
                        Spacer(modifier = Modifier.width(8.dp))
                        // Only the contact's title is shown; its id is what gets stored in the
                        // sets.
                        Text(text = contact.title, color = primaryTextColor, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}
