/*
 * Draws the community list's cards. CommunityCard lays out a header row (emoji tile, name, counts
 * line, share button), the description when it has text, an Announcements row and one row per id
 * in groupIds, each drawn by the private CommunityChatRow, then owner-only actions below a
 * divider. The card keeps no state of its own: taps go to the callbacks the caller passes or, for
 * group removal, straight to DemoDataRepository. The card changes only when the caller recomposes
 * it with a new comm or chats list. CreateCommunityCardContent is the separate body of the create
 * card and draws without handling taps.
 */
package chat.nco.app.ui.screens.communities

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.Community
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/**
 * One community: its name and description, the announcements chat, its groups (a tap joins the
 * group and opens it), and for the owner the add/remove-group, add-member and sync-to-server
 * actions. Group titles come from the chat list; a group not in it yet shows as "Group".
 */
@Composable
internal fun CommunityCard(
    comm: Community,
    chats: List<ChatSummary>,
    isLight: Boolean,
    cardBg: Color,
    cardVariantBg: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onChatClick: (String) -> Unit,
    onShare: () -> Unit,
    onAddMember: () -> Unit,
    onAddGroup: () -> Unit
) {
    // Read here during composition because the sync action object takes a Context, and
    // LocalContext cannot be read from inside a click handler.
    val context = LocalContext.current
    // The light theme lifts the card at 2.dp; every other theme uses 1.dp.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isLight) 2.dp else 1.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(cardVariantBg),
                    contentAlignment = Alignment.Center
                ) {
                    Text(comm.iconEmoji, fontSize = 22.sp)
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column whatever width is left after the tile, spacer
                // and share button, so a long name wraps instead of pushing the share button off
                // the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(comm.name, color = primaryTextColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // The group count is groupIds.size, not how many of those ids were found in
                    // chats. With three ids and totalMembers 40 this reads "3 groups · 40 members
                    // · " followed by createdAt as it is stored.
                    Text(
                        text = "${comm.groupIds.size} groups · ${comm.totalMembers} members · ${comm.createdAt}",
                        color = secondaryTextColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                IconButton(onClick = onShare) { CommunityShareIcon(secondaryTextColor) }
            }
            // isNotBlank also hides a description made only of spaces.
            if (comm.description.isNotBlank()) {
                Text(comm.description, color = secondaryTextColor, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
            }
            // A Spacer with only top padding, which leaves an 8.dp gap above the divider.
            Spacer(Modifier.padding(top = 8.dp))
            HorizontalDivider(thickness = 0.6.dp, color = dividerColor)

            // The announcements row is drawn even when the community has no groups.
            CommunityChatRow("📢", "Announcements", primaryTextColor, AnnouncementsChatClickAction(onChatClick, comm))
            comm.groupIds.forEach { groupId ->
                val group = chats.firstOrNull { it.id == groupId }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted Box keeps the close button at its own width when the owner sees
                    // it.
                    Box(modifier = Modifier.weight(1f)) {
                        CommunityChatRow("💬", group?.title ?: "Group", primaryTextColor, CommunityGroupJoinAction(comm, groupId, onChatClick))
                    }
                    if (comm.isOwner) {
                        // Removal goes to the repository directly rather than through a callback.
                        // The row disappears only once the caller passes a comm whose groupIds no
                        // longer holds this id.
                        IconButton(onClick = { DemoDataRepository.removeGroupFromCommunity(comm.id, groupId) }) {
                            Icon(Icons.Default.Close, "Remove ${group?.title ?: "group"}", tint = secondaryTextColor, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }

            if (comm.isOwner) {
                HorizontalDivider(thickness = 0.6.dp, color = dividerColor)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onAddGroup) { Text("Add group", color = GapporaCommBlue) }
                    TextButton(onClick = onAddMember) { Text("Add member", color = GapporaCommBlue) }
                    // A community made offline has a local "comm-" id until it is uploaded.
                    if (comm.id.startsWith("comm-")) {
                        TextButton(onClick = SyncCommunityAction(comm, context)) { Text("Sync to server", color = GapporaConnectivityCyan) }
                    }
                }
            }
        }
    }
}

/**
 * clickable comes before padding in the modifier chain, so the 10.dp vertical padding counts as
 * tap area and the whole row width responds.
 */
@Composable
private fun CommunityChatRow(emoji: String, title: String, primaryTextColor: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(emoji, fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        Text(title, color = primaryTextColor, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

/** Body of the "create a community" card at the top of the list. */
@Composable
internal fun ColumnScope.CreateCommunityCardContent(primaryTextColor: Color, secondaryTextColor: Color) {
    // Nothing here handles a tap; the enclosing card decides what a tap does. The 16.dp padding
    // sits inside the full-width row.
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).background(GapporaCommBlue),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Add, null, tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text("New community", color = primaryTextColor, fontWeight = FontWeight.Bold)
            Text(
                "Bring related groups together with one announcements chat",
                color = secondaryTextColor,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
