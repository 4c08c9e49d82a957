/*
 * Builds the body of a picker that adds one contact to a group. It shows a prompt, then one
 * tappable row per eligible group from DemoDataRepository.chats, then a row that starts a new
 * group. The chats are read with collectAsState, so the list recomposes whenever the repository's
 * state changes. Rows do no work themselves: each click passes the context, the contact's name and
 * id, and the dialog's visibility flag to addToGroupConfirm or createGroupWithContact.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import chat.nco.app.data.repository.DemoDataRepository
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

@Composable
fun GroupSelectionContent(
    contactName: String,
    context: Context,
    showAddToGroupDialog: MutableState<Boolean>,
    contactId: String
) {
    Column {
        Text("Select group to add $contactName:", color = SlateTextSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        // One row per group this user administers: only a group's admins may add members to it.
        val chats by DemoDataRepository.chats.collectAsState()
        // Removed and left groups are skipped even when isAdmin is still true. If no group passes,
        // the loop draws nothing and only the create row below remains.
        for (group in chats.filter { it.isGroup && it.isAdmin && !it.isRemoved && !it.isLeft }) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { addToGroupConfirm(context, contactName, showAddToGroupDialog, group, contactId) }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The group title beside the icon already names the group, so the icon is decorative
            // and gets no content description.
            Icon(Icons.Default.Groups, contentDescription = null, tint = GapporaConnectivityCyan)
            Spacer(Modifier.width(10.dp))
            Text(group.title, color = SlateTextPrimary, fontWeight = FontWeight.Bold)
        }
        // A divider follows every group row, including the last, which separates the list from the
        // create row.
        HorizontalDivider(color = SlateDivider)
        }
        // This row is always shown, so the picker still offers an action when the user administers
        // no groups.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { createGroupWithContact(contactName, contactId, context, showAddToGroupDialog) }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.GroupAdd, contentDescription = null, tint = GapporaConnectivityCyan)
            Spacer(Modifier.width(10.dp))
            Text("+ Create New Group with $contactName", color = GapporaConnectivityCyan, fontWeight = FontWeight.Bold)
        }
    }
}
