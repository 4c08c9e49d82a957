/*
 * Draws the tappable header of a chat detail screen: a round avatar, the chat title with an
 * optional verified mark, and one status line. Everything shown comes from an optional
 * ChatSummary, the current theme mode and a local-peer flag, all held as constructor values and
 * read when the instance is invoked as a composable. The official flag outranks every other branch
 * for the avatar, badge and status text.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Security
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.GapporaPrimaryNavy
import chat.nco.app.ui.theme.SlateSurfaceVariant
import chat.nco.app.ui.theme.VerifiedBlue

/**
 * The theme comes in as a Compose State, so reading appTheme.value inside invoke makes the row
 * recompose when the theme changes. The other values are vals, so they stay fixed for the life of
 * this instance.
 */
internal class ChatDetailContactRow(
    private val onContactProfileClick: (String) -> Unit,
    private val conversationId: String,
    private val chatInfo: ChatSummary?,
    private val appTheme: androidx.compose.runtime.State<AppThemeMode>,
    private val isLocalPeerConnected: Boolean
) {

    /**
     * As an operator, invoke lets a caller draw the row by calling the instance like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.clickable {
                // The click sends conversationId, not data from chatInfo, so the row stays
                // clickable even when chatInfo is null.
                onContactProfileClick(conversationId)
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ── Avatar / Operator Badge ──────────────────────────────────
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(
                        if (chatInfo?.isOfficial == true) GapporaPrimaryNavy
                        else if (appTheme.value == AppThemeMode.LIGHT_FOREST) Color(0xFFE2E8F0)
                        else SlateSurfaceVariant
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Official chats get a white shield on navy. Every other chat gets a title initial
                // on a surface colour that depends on the theme.
                if (chatInfo?.isOfficial == true) {
                    Icon(
                        imageVector = Icons.Filled.Security,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                } else {
                    // The initial is the title's first character in upper case, so "alice" gives
                    // "A". The "C" fallback applies only when chatInfo or its title is null,
                    // because an empty title gives an empty string, not null.
                    Text(
                        text = chatInfo?.title?.take(1)?.uppercase() ?: "C",
                        color = if (appTheme.value == AppThemeMode.LIGHT_FOREST) DarkBlueTitle else MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.width(10.dp))

            // ── Name & Status ────────────────────────────────────────────
            Column {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = chatInfo?.title ?: "Chat",
                        color = if (appTheme.value == AppThemeMode.LIGHT_FOREST) DarkBlueTitle else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The verified check follows the same official test as the avatar, so the two
                    // always appear together.
                    if (chatInfo?.isOfficial == true) {
                        Spacer(modifier = Modifier.width(4.dp))
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = "Verified",
                            modifier = Modifier.size(15.dp),
                            tint = VerifiedBlue
                        )
                    }
                }
                // The branches are checked in order and the first match wins. An official group
                // shows "Official Operator Channel", and a removed group shows "Removed from
                // group" instead of its member count. isLocalPeerConnected is used only when no
                // chat flag matches, which includes a null chatInfo. The colour is chosen on its
                // own, so a chat that is both official and removed shows the official text in red.
                Text(
                    text = if (chatInfo?.isOfficial == true) "Official Operator Channel"
                           else if (chatInfo?.isRemoved == true) "Removed from group"
                           else if (chatInfo?.isLeft == true) "Left group"
                           else if (chatInfo?.isGroup == true) "${chatInfo?.memberCount} members"
                           else if (chatInfo?.isBroadcast == true) "Broadcast list · ${chatInfo?.memberCount} recipients"
                           else if (isLocalPeerConnected) "🟢 Local Wi-Fi (No Internet Needed)"
                           else "Online · Sovereign Chat",
                    color = if (chatInfo?.isRemoved == true || chatInfo?.isLeft == true) Color(0xFFF87171) else GapporaConnectivityCyan,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
