/*
 * Draws the members header row of a group info list, with a bold member count on the left. While
 * the user is still in the group, Share and Add buttons sit on the right. The count reads the
 * shared group-details state, so the row recomposes when that state changes. The Add button writes
 * the selection and dialog-visibility states passed in by the caller.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.net.GroupDetails
import chat.nco.app.ui.theme.GapporaConnectivityCyan

class GroupInfoLazyItem(
    private val currentChat: ChatSummary?,
    private val isRemoved: Boolean,
    private val isLeft: Boolean,
    private val groupDetailsDelegate: MutableState<GroupDetails?>,
    private val groupId: String,
    private val context: Context,
    private val selectedMemberUserIdsDelegate: MutableState<Set<String>>,
    private val showAddMemberDialogDelegate: MutableState<Boolean>
) {
    /**
     * Declared as an extension on LazyItemScope so it can serve as item content in a lazy list.
     * The leading spacer separates this header from the item above it.
     */
    @Composable
    public operator fun LazyItemScope.invoke() {
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val details = groupDetailsDelegate.value
            // Loaded member list first, then the reported count, then the chat summary
            val count = details?.members?.size ?: details?.memberCount ?: currentChat?.memberCount ?: 0
            // If no member list is loaded but the reported count is 12, the label reads "12
            // MEMBERS". A loaded but empty list shows 0 even when a count is reported. With all
            // sources null it shows "0 MEMBERS".
            Text(
                text = "$count MEMBERS",
                style = MaterialTheme.typography.labelMedium,
                color = GapporaConnectivityCyan,
                fontWeight = FontWeight.Bold
            )
            // Users who were removed or who left see only the count, with no Share or Add actions.
            if (!isRemoved && !isLeft) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A new share handler is built on each recomposition, so it always uses the
                    // current group id, chat and context.
                    TextButton(onClick = ShareGroupLinkClick(groupId, currentChat, context), content = { Text("Share") })
                    Spacer(modifier = Modifier.width(4.dp))
                    // remember has no keys here, so the handler keeps the state objects it
                    // received on first composition.
                    val addMemberAction = remember { AddMemberClick(selectedMemberUserIdsDelegate, showAddMemberDialogDelegate) }
                    TextButton(onClick = addMemberAction, content = { Text("Add") })
                }
            }
        }
    }
}
