/*
 * Builds the chat detail overflow menu as a lambda that the caller runs inside a dropdown's
 * column, so this function doesn't compose anything itself. Each item's click handler first sets
 * showChatMenu to false so the menu closes, and then does one of four things: it raises one of the
 * caller's dialog or search flags, calls onContactProfileClick or onBack, or toggles lock or mute
 * in DemoDataRepository and shows a toast. Shared Media and Starred Messages open the same in-chat
 * search and set inChatSearchFilter to "MEDIA" or "STARRED". The lock and mute toasts pick their
 * text from isThisChatLocked and chatInfo as captured before the toggle, so "Chat unlocked ✓"
 * appears when a locked chat is tapped.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.Accent700Sunset

/**
 * Renders the items of the chat detail overflow dropdown menu.
 */
fun chatDetailMenuContent(
    conversationId: String,
    showChatMenu: MutableState<Boolean>,
    showWallpaperDialog: MutableState<Boolean>,
    showHelpGuideDialog: MutableState<Boolean>,
    showClearChatDialog: MutableState<Boolean>,
    showDeleteGroupDialog: MutableState<Boolean>,
    showInChatSearch: MutableState<Boolean>,
    inChatSearchFilter: MutableState<String>,
    chatInfo: ChatSummary?,
    isThisChatLocked: Boolean,
    onContactProfileClick: (String) -> Unit,
    context: Context,
    onBack: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
        // View contact profile
        DropdownMenuItem(
            text = {
                Text(
                    text = "View Contact",
                    fontWeight = FontWeight.SemiBold
                )
            },
            onClick = {
                showChatMenu.value = false
                onContactProfileClick(conversationId)
            }
        )

        // Wallpaper
        DropdownMenuItem(
            text = {
                Text(
                    text = "Set Wallpaper",
                    fontWeight = FontWeight.SemiBold
                )
            },
            onClick = {
                showChatMenu.value = false
                showWallpaperDialog.value = true
            }
        )

        // Lock / Unlock Chat
        val isLocked = isThisChatLocked
        DropdownMenuItem(
            text = {
                Text(
                    text = if (isLocked) "Unlock Chat" else "Lock Chat",
                    fontWeight = FontWeight.SemiBold
                )
            },
            onClick = {
                showChatMenu.value = false
                DemoDataRepository.toggleLockChat(conversationId)
                Toast.makeText(
                    context,
                    if (isLocked) "Chat unlocked ✓" else "Chat locked 🔒",
                    Toast.LENGTH_SHORT
                )
                    .show()
            },
            leadingIcon = {
                Icon(
                    Icons.Default.Lock,
                    "Lock",
                    tint = Accent700Sunset
                )
            }
        )

        // In-Chat Search
        DropdownMenuItem(
            text = {
                Text(
                    text = "Search in Chat",
                    fontWeight = FontWeight.SemiBold
                )
            },
            onClick = {
                showChatMenu.value = false
                showInChatSearch.value = true
            },
            leadingIcon = {
                Icon(
                    Icons.Default.Search,
                    "Search",
                    tint = Accent700Sunset
                )
            }
        )

        // Shared Media
        DropdownMenuItem(
            text = {
                Text(
                    text = "Shared Media",
                    fontWeight = FontWeight.SemiBold
                )
            },
            onClick = {
                showChatMenu.value = false
                showInChatSearch.value = true
                inChatSearchFilter.value = "MEDIA"
            },
            leadingIcon = {
                Icon(
                    Icons.Default.PhotoLibrary,
                    "Media",
                    tint = Accent700Sunset
                )
            }
        )

        // Starred Messages
        DropdownMenuItem(
            text = {
                Text(
                    text = "Starred Messages",
                    fontWeight = FontWeight.SemiBold
                )
            },
            onClick = {
                showChatMenu.value = false
                showInChatSearch.value = true
                inChatSearchFilter.value = "STARRED"
            },
            leadingIcon = {
                Icon(
                    Icons.Default.Star,
                    "Starred",
                    tint = Accent700Sunset
                )
            }
        )

        // Help & Guide
        DropdownMenuItem(
            text = {
                Text(
                    text = "Help & Guide",
                    fontWeight = FontWeight.SemiBold
                )
            },
            onClick = {
                showChatMenu.value = false
                showHelpGuideDialog.value = true
            },
            leadingIcon = {
                Icon(
                    Icons.AutoMirrored.Outlined.HelpOutline,
                    "Help",
                    tint = Accent700Sunset
                )
            }
        )

        // Mute Notifications
        DropdownMenuItem(
            text = {
                Text(
                    text = "Mute Notifications",
                    fontWeight = FontWeight.SemiBold
                )
            },
            onClick = {
                showChatMenu.value = false
                DemoDataRepository.toggleMuteChat(conversationId)
                Toast.makeText(context, if (chatInfo?.isMuted == true) "Notifications unmuted" else "Notifications muted", Toast.LENGTH_SHORT).show()
            }
        )

        // Close Chat
        DropdownMenuItem(
            text = {
                Text(
                    text = "Close Chat",
                    fontWeight = FontWeight.SemiBold
                )
            },
            onClick = {
                showChatMenu.value = false
                onBack()
            }
        )
        // Clear chat history
        DropdownMenuItem(
            text = {
                Text(
                    "Clear Chat History",
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFFE53935)
                )
            },
            onClick = {
                showChatMenu.value = false
                showClearChatDialog.value = true
            }
        )

        // Delete Group: shown only to admins of group chats
        if (chatInfo?.isGroup == true && chatInfo?.isAdmin == true) {
            // This item is added only when chatInfo is non-null and both isGroup and isAdmin are
            // true; a null chatInfo or a false flag leaves it out of the menu. Tapping it closes
            // the menu and sets showDeleteGroupDialog, so the caller's dialog does the deletion.
            // Like Clear Chat History, it draws its label in the same red, Color(0xFFE53935).
            DropdownMenuItem(
                text = {
                    Text(
                        "Delete Group",
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFFE53935)
                    )
                },
                onClick = {
                    showChatMenu.value = false
                    showDeleteGroupDialog.value = true
                }
            )
        }
    }
