/*
 * Fills a lazy list with one selectable row per available contact, showing a checkbox beside the
 * contact's username and phone number. The selection is a shared set of user IDs held in Compose
 * state. Each row reads that set to decide whether it is checked, and both the row click and the
 * checkbox pass the same state on to small callback objects that handle the change.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.nco.app.data.net.GapporaUserContact
import chat.nco.app.ui.theme.SlateTextSecondary

private class GroupInfoLazyContent(
    private val availableContacts: List<GapporaUserContact>,
    private val selectedMemberUserIds: MutableState<Set<String>>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        val contacts = availableContacts
        // Rows follow the order of availableContacts, and an empty list produces no rows at all.
        listScope.items(contacts) { contact ->
            val selected = selectedMemberUserIds.value.contains(contact.userId)
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick =
                                remember(selected, contact) {
                                    // Keyed on selected as well as contact, so the remembered
                                    // click handler is rebuilt whenever this row's checked state
                                    // flips and never keeps an outdated value.
                                    MemberSelectionToggle(
                                        selected,
                                        contact,
                                        selectedMemberUserIds,
                                    )
                                },
                        ).padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = selected,
                    onCheckedChange =
                        remember(contact) {
                            // Keyed only on contact, because the checkbox hands its new checked
                            // value to the callback and so no captured selection is needed.
                            MemberCheckedChange(contact, selectedMemberUserIds)
                        },
                )
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(contact.username, fontWeight = FontWeight.SemiBold)
                    // The phone number sits under the username in smaller, secondary-colored text.
                    Text(
                        contact.phoneNumber,
                        color = SlateTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
