/*
 * Renders the chat detail top bar's action icons and its overflow menu, and picks which items
 * appear from the chat's group and official flags. The class is built with the caller's callbacks
 * and shared MutableState flags. Invoking it inside a row emits the call buttons, the search
 * toggle, the options button and a DropdownMenu whose expansion is read from showChatMenu. Each
 * click goes to a separate handler object, built with only the state, context or callback that
 * action needs. The caller keeps the same state objects, so it sees any flag a handler flips.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.ChatSummary

/**
 * chatInfo may be null, and every condition below compares with true or false, so a null chat
 * shows the call buttons, search, background, lock and help items but no info, health, export or
 * group items.
 */
internal class ChatDetailTopBarActions(
    private val chatInfo: ChatSummary?,
    private val onVideoCallClick: (String) -> Unit,
    private val onVoiceCallClick: (String) -> Unit,
    private val showInChatSearch: MutableState<Boolean>,
    private val inChatSearchQuery: MutableState<String>,
    private val inChatSearchFilter: MutableState<String>,
    private val showChatMenu: MutableState<Boolean>,
    private val onContactProfileClick: (String) -> Unit,
    private val conversationId: String,
    private val showWallpaperDialog: MutableState<Boolean>,
    private val isThisChatLocked: Boolean,
    private val context: Context,
    private val showHelpGuideDialog: MutableState<Boolean>,
    private val showClearChatDialog: MutableState<Boolean>,
    private val showDeleteGroupDialog: MutableState<Boolean>
) {
    /**
     * The emission order here is the on-screen order. Reading showInChatSearch.value and
     * showChatMenu.value during composition makes Compose recompose this content when those states
     * change.
     */
    @Composable
    operator fun invoke(it: RowScope) {
                // Call buttons are hidden for official chats
                if (chatInfo?.isOfficial != true) { IconButton(onClick = VideoCallButtonClick(
                    onVideoCallClick,
                    chatInfo
                )) { Icon(Icons.Default.Videocam,
                    contentDescription = "Video call",
                    tint = Color(0xFFB0B0B0),
                    modifier = Modifier.size(24.dp)
                ) }; IconButton(onClick = VoiceCallButtonClick(
                    onVoiceCallClick,
                    chatInfo
                )) { Icon(Icons.Default.Phone,
                    contentDescription = "Voice call",
                    tint = Color(0xFFB0B0B0),
                    modifier = Modifier.size(24.dp)
                ) } }
                // Unlike the menu's search item, this handler gets the query and filter states as
                // well as the open flag.
                IconButton(onClick = ChatSearchOpen(
                    showInChatSearch, inChatSearchQuery, inChatSearchFilter)) {
                    // isHotline holds only whether in-chat search is open; it switches the icon
                    // and its description between close and search.
                    val isHotline = showInChatSearch.value
                    Icon(imageVector = if (isHotline) Icons.Default.Close else Icons.Default.Search,
                        tint = Color(0xFF00FF99),
                        contentDescription =
                        if (isHotline) "Close chat search"
                        else "Search in chat", modifier = Modifier.size(24.dp))
                }
                // The options button gets only showChatMenu; the menu below opens or closes from
                // that same state.
                IconButton(onClick = ChatMenuOpen(showChatMenu)) { Icon(Icons.Default.MoreVert,
                    contentDescription = "Options", tint = Color(0xFFB0B0B0), modifier = Modifier.size(
                        24.dp
                    )
                ) }
                // expanded follows showChatMenu.value, and the dismiss handler gets the same
                // state, so outside taps and item clicks both work through one flag.
                DropdownMenu(
                    onDismissRequest = ChatMenuDismiss(showChatMenu),
                    expanded = showChatMenu.value)
                {
                    // At most one info item is shown, and the group check is tested first. A group
                    // that is also official gets Group Info, a non-official one-to-one chat gets
                    // Contact Info, and an official one-to-one chat gets neither.
                    when {
                        chatInfo?.isGroup == true -> {
                            DropdownMenuItem(text = { Text("Group Info", fontSize = 16.sp, color = Color(
                                0xFFF0F0F0)) },
                                onClick = GroupInfoMenuClick(
                                    showChatMenu,
                                    onContactProfileClick,
                                    conversationId
                                ), leadingIcon = { Icon(Icons.Default.Info,
                                    tint = Color(0xFF30D5C8),
                                    contentDescription = null, modifier = Modifier.size(20.dp)) })
                        }
                        // This branch is reached only when isGroup is not true, and `== false`
                        // fails for a null chatInfo.
                        chatInfo?.isOfficial == false -> {
                            DropdownMenuItem(text = { Text("Contact Info", fontSize = 16.sp, color = Color(
                                0xFFF0F0F0)) },
                                onClick = ContactInfoMenuClick(
                                    showChatMenu,
                                    onContactProfileClick,
                                    conversationId
                                ), leadingIcon = { Icon(Icons.Default.Info,
                                    tint = Color(0xFF30D5C8),
                                    contentDescription = null, modifier = Modifier.size(20.dp)) })
                        }
                    }
                    // Shown only for a non-null, non-group, non-official chat: a null chatInfo
                    // makes both comparisons false.
                    if (chatInfo?.isGroup == false && chatInfo?.isOfficial == false) {
                        DropdownMenuItem(text = { Text("Check health", fontSize = 16.sp, color = Color(
                            0xFF00FF99)) },
                            onClick = HealthCheckMenuClick(
                                showChatMenu,
                                chatInfo
                            ), leadingIcon = { Icon(Icons.Default.Favorite,
                                tint = Color(
                                    0xFF00FF99
                                ),
                                contentDescription = null, modifier = Modifier.size(20.dp)) })
                    }
                    // This menu item's handler gets the open flag and the menu flag, but not the
                    // query or filter states.
                    DropdownMenuItem(text = { Text("Search in chat", fontSize = 16.sp, color = Color(
                        0xFFF0F0F0)) },
                        onClick = SearchInChatMenuClick(
                            showInChatSearch,
                            showChatMenu
                        ), leadingIcon = { Icon(Icons.Default.Search,
                            tint = Color(
                                0xFF30D5C8
                            ),
                            contentDescription = null, modifier = Modifier.size(20.dp)) })
                    // The handler receives the menu flag and the wallpaper dialog flag.
                    DropdownMenuItem(text = { Text("Background", fontSize = 16.sp, color = Color(
                        0xFFF0F0F0)) },
                        onClick = BackgroundMenuClick(
                            showChatMenu,
                            showWallpaperDialog
                        ), leadingIcon = { Icon(Icons.Default.Wallpaper,
                            tint = Color(
                                0xFF30D5C8
                            ),
                            contentDescription = null, modifier = Modifier.size(20.dp)) })
                    // isThisChatLocked is a plain Boolean fixed when this object is built, so the
                    // label and icon change only when a new instance is made with a new value. The
                    // same flag goes to the handler with context and conversationId.
                    DropdownMenuItem(text = { Text(if (isThisChatLocked) "Unlock Chat" else "Lock Chat", fontSize = 16.sp, color = Color(
                        0xFF30D5C8)) },
                        onClick = UnlockChatMenuClick(
                            isThisChatLocked,
                            context,
                            showChatMenu,
                            conversationId
                        ), leadingIcon = { Icon(
                            if (isThisChatLocked) Icons.Default.LockOpen else Icons.Default.Lock,
                            tint = Color(
                            0xFF30D5C8
                        ), contentDescription = null, modifier = Modifier.size(20.dp)) })
                    // Export uses the same one-to-one, non-official condition as the health check.
                    if (chatInfo?.isGroup == false && chatInfo?.isOfficial == false) {
                        DropdownMenuItem(text = { Text("Export chat", fontSize = 16.sp, color = Color(
                            0xFFF0F0F0)) },
                            onClick = ExportChatMenuClick(
                                context,
                                conversationId,
                                chatInfo
                            ), leadingIcon = { Icon(Icons.Default.FileDownload,
                                tint = Color(
                                    0xFF30D5C8
                                ),
                                contentDescription = null, modifier = Modifier.size(20.dp)) })
                    }
                    // Always shown, whatever the chat type.
                    DropdownMenuItem(text = { Text("Help Guide", fontSize = 16.sp, color = Color(
                        0xFFF0F0F0)) },
                        onClick = HelpGuideMenuClick(showChatMenu, showHelpGuideDialog), leadingIcon = { Icon(Icons.AutoMirrored.Filled.Help,
                            tint = Color(
                                0xFF30D5C8
                            ),
                            contentDescription = null, modifier = Modifier.size(20.dp)) })
                    // The group-only clear and delete actions sit after a divider. Each gets its
                    // own dialog flag and the menu flag.
                    if (chatInfo?.isGroup == true) {
                        HorizontalDivider(color = Color(0xFF1A1A1A))
                        DropdownMenuItem(text = { Text("Clear chat", fontSize = 16.sp, color = Color(
                            0xFFFF6414)) },
                            onClick = ClearChatMenuClick(
                                showChatMenu,
                                showClearChatDialog
                            ), leadingIcon = { Icon(Icons.Default.Delete,
                                tint = Color(
                                    0xFFFF6414
                                ),
                                contentDescription = null, modifier = Modifier.size(20.dp)) })
                        // This item uses showDeleteGroupDialog, not the clear chat flag, so the
                        // two actions open different dialogs.
                        DropdownMenuItem(text = { Text("Delete group", fontSize = 16.sp, color = Color(
                            0xFFFFFFFF)) },
                            onClick = DeleteGroupMenuClick(
                                showChatMenu,
                                showDeleteGroupDialog
                            ), leadingIcon = { Icon(Icons.Default.Delete,
                                tint = Color(
                                    0xFFFFFFFF
                                ),
                                contentDescription = null, modifier = Modifier.size(20.dp)) })
                    }
                }
    }
}
