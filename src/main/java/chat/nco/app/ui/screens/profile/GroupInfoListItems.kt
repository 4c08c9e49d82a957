/*
 * Composable rows for the group info list (a lock switch, loading and empty placeholders and a
 * member tile), plus two handlers for the add-members list. The lock row reads the locked-chat id
 * set and leaves the switch change to toggleGroupLockChange. Both handlers replace the shared
 * selectedMemberUserIds set with a new set built by plus or minus, so every change is a new value
 * that Compose can notice.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.net.GapporaUserContact
import chat.nco.app.data.net.GroupMember
import chat.nco.app.ui.theme.EmeraldPrimary
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateTextSecondary

// Rows of GroupInfoListContent that no other file holds.

/** Lock row of the group: the switch follows lockedChatIds and toggles the lock. */
@Composable
internal fun actionRow(groupId: String, lockedChatIds: State<Set<String>>, context: Context) {
    // One membership test drives the icon, its tint and the switch, so all three always agree.
    val isLocked = groupId in lockedChatIds.value
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (isLocked) Icons.Default.Lock else Icons.Default.LockOpen, contentDescription = null, tint = if (isLocked) EmeraldPrimary else SlateTextSecondary)
        Spacer(Modifier.width(14.dp))
        Text("Lock Chat", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
        // The change handler is built with the lock state of this composition. When lockedChatIds
        // changes, the row recomposes and a new handler gets the new state.
        Switch(checked = isLocked, onCheckedChange = toggleGroupLockChange(context, groupId, isLocked))
    }
}

@Composable
internal fun membersLoadingItem() {
    // A full-width box keeps the 28dp spinner centred in the list while members load.
    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = GapporaCommBlue, modifier = Modifier.size(28.dp))
    }
}

@Composable
internal fun emptyMembersItem() {
    Text("No members loaded", modifier = Modifier.padding(16.dp), color = SlateTextSecondary)
}

/** One member row: initial, name (with "(You)"), phone, and an Admin / Removed / Left tag. */
@Composable
internal fun memberTileItem(isAdminMember: Boolean, isRemovedMember: Boolean, isLeftMember: Boolean, m: GroupMember, isSelf: Boolean) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(GapporaCommBlue.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            // Uses the first letter of the username, upper-cased; an empty username leaves the
            // circle blank.
            Text(m.username.take(1).uppercase(), color = GapporaCommBlue, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(if (isSelf) "${m.username} (You)" else m.username, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            Text(m.phoneNumber, color = SlateTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // Tags are ranked Removed, then Left, then Admin, so a member flagged both left and admin
        // shows Left. With no flag set the tag is null and no chip is drawn.
        val tag = when {
            isRemovedMember -> "Removed"
            isLeftMember -> "Left"
            isAdminMember -> "Admin"
            else -> null
        }
        if (tag != null) {
            // Chip colour follows isAdminMember, not the chosen tag: emerald at 15% alpha for
            // admins and grey otherwise, with the text in the full-strength colour.
            Surface(color = (if (isAdminMember) EmeraldPrimary else Color.Gray).copy(alpha = 0.15f), shape = CircleShape) {
                Text(tag, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), style = MaterialTheme.typography.labelSmall, color = if (isAdminMember) EmeraldPrimary else Color.Gray)
            }
        }
    }
}

/** Row click in the add-members list: [selected] is the state before the click. */
internal class MemberSelectionToggle(
    private val selected: Boolean,
    private val contact: GapporaUserContact,
    private val selectedMemberUserIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Flips membership using the pre-click state, so true removes the user id and false adds
        // it. Set plus and minus leave the set unchanged for an id already present or absent.
        selectedMemberUserIds.value =
            if (selected) selectedMemberUserIds.value - contact.userId else selectedMemberUserIds.value + contact.userId
    }
}

/** Checkbox change in the add-members list: the checkbox reports the new state. */
internal class MemberCheckedChange(
    private val contact: GapporaUserContact,
    private val selectedMemberUserIds: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Sets membership from the reported value instead of flipping, so two true reports in a
        // row still leave the id in the set once.
        selectedMemberUserIds.value =
            if (checked) selectedMemberUserIds.value + contact.userId else selectedMemberUserIds.value - contact.userId
    }
}
