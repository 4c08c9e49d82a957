/*
 * Two stateless row composables for the chat list. The first is the locked-folder card body, which
 * shows the size of lockedChatIds. The second is the per-chat row, which derives avatar, ticks,
 * marks and colours from one ChatSummary plus two selection flags. Neither changes any state
 * itself: taps and long presses are passed to the caller's callbacks. Because the State values are
 * read inside, the card recomposes when the theme or the locked set changes.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.GapporaPrimaryNavy
import chat.nco.app.ui.theme.Saffron
import chat.nco.app.ui.theme.SlateTextSecondary

/** Body of the locked-folder card at the top of the chat list. */
@Composable
internal fun LockedChatsFolderHeaderContent(currentTheme: State<AppThemeMode>, lockedChatIds: State<Set<String>>) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(Saffron.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Lock, contentDescription = null, tint = Saffron)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take the free width, keeping the arrow at the far end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Locked Chats",
                color = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) DarkBlueTitle else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold
            )
            // The number is the size of the whole locked set; for example, three ids give "3
            // locked chat(s)". It is not checked against the chats currently listed.
            Text("${lockedChatIds.value.size} locked chat(s) · password or biometric", color = SlateTextSecondary, style = MaterialTheme.typography.labelSmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = SlateTextSecondary)
    }
}

/**
 * One chat of the list: avatar, title, last message, time, unread count and marks (pinned, muted,
 * delivery ticks). A tap runs onClick; a long press selects the chat.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatItemRow(
    chat: ChatSummary,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    onClick: () -> Unit,
    onSelect: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) GapporaCommBlue.copy(alpha = 0.18f) else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onSelect)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(if (chat.isOfficial) GapporaPrimaryNavy else GapporaCommBlue.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            // The first matching branch wins: the selected check mark (only in selection mode),
            // then the official shield, then the group icon, and last the title's first letter. An
            // empty title shows an empty letter.
            when {
                isSelectionMode && isSelected -> Icon(Icons.Default.CheckCircle, contentDescription = "Selected", tint = GapporaConnectivityCyan)
                chat.isOfficial -> Icon(Icons.Default.Security, contentDescription = null, tint = Color.White)
                // Groups and communities share one icon.
                chat.isGroup || chat.isCommunity -> Icon(Icons.Default.Groups, contentDescription = null, tint = GapporaCommBlue)
                else -> Text(chat.title.take(1).uppercase(), color = GapporaCommBlue, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = chat.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = chat.lastMessageTime,
                    color = if (chat.unreadCount > 0) GapporaConnectivityCyan else SlateTextSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Ticks show only when there is a last message. PENDING_OFFLINE shows a clock, and
                // SERVER_ACCEPTED and RELAYED_MESH show a single tick. Every other state, READ
                // included, shows a double tick, which is cyan only for READ.
                if (chat.lastMessage.isNotEmpty()) {
                    Icon(
                        imageVector = when (chat.deliveryState) {
                            DeliveryState.PENDING_OFFLINE -> Icons.Default.Schedule
                            DeliveryState.SERVER_ACCEPTED, DeliveryState.RELAYED_MESH -> Icons.Default.Done
                            else -> Icons.Default.DoneAll
                        },
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (chat.deliveryState == DeliveryState.READ) GapporaConnectivityCyan else SlateTextSecondary
                    )
                }
                // weight(1f) makes the preview take the free width and ellipsize, so the mute, pin
                // and unread marks stay right-aligned.
                Text(
                    text = chat.lastMessage,
                    color = SlateTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // Muted comes before pinned, so a chat that is both shows the speaker mark first.
                if (chat.isMuted) Icon(Icons.AutoMirrored.Filled.VolumeOff, contentDescription = "Muted", modifier = Modifier.size(14.dp), tint = SlateTextSecondary)
                if (chat.isPinned) Icon(Icons.Default.PushPin, contentDescription = "Pinned", modifier = Modifier.size(14.dp), tint = SlateTextSecondary)
                // The badge appears only for counts above zero. The number is printed as is, with
                // no cap, so a large count widens the pill.
                if (chat.unreadCount > 0) {
                    Box(
                        modifier = Modifier.clip(CircleShape).background(GapporaConnectivityCyan).padding(horizontal = 6.dp, vertical = 1.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(chat.unreadCount.toString(), color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
