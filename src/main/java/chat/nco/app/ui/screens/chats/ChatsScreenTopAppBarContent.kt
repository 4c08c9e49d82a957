/*
 * Builds the action row of the chats screen's top bar as a RowScope lambda that the caller places
 * into an app bar. Four icon buttons handle camera capture, the nearby radar, search and an
 * overflow menu, and each click handler comes from a helper that is given the caller-owned state
 * holder it works on. The overflow DropdownMenu is shown while showTopMenu holds true and lists
 * entries for locked chats, profile, nearby discovery, contacts, new conversations, linked devices
 * and help.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import java.io.File

/**
 * The return value is a lambda rather than UI, so every remember below runs where the caller
 * invokes it inside the row's composition.
 */
@Composable
internal fun ChatsScreenTopAppBarContent(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingChatsCameraFile: MutableState<File?>,
    showNearbyRadarDialog: MutableState<Boolean>,
    privacyNearbyDiscovery: State<Boolean>,
    isSearchActive: MutableState<Boolean>,
    showTopMenu: MutableState<Boolean>,
    initiateLockedChatsAuthentication: () -> Unit,
    onProfileClick: () -> Unit,
    contactSearchQuery: MutableState<String>,
    showSelectContactSheet: MutableState<Boolean>,
    showDirectChatDialog: MutableState<Boolean>,
    showNewGroupDialog: MutableState<Boolean>,
    showNewBroadcastDialog: MutableState<Boolean>,
    showNewCommunityDialog: MutableState<Boolean>,
    showHelpGuideDialog: MutableState<Boolean>,
    onLinkedDevicesClick: () -> Unit
): @Composable (RowScope.() -> Unit) = {
    IconButton(onClick = openCameraAction(context, cameraLauncher, pendingChatsCameraFile)) { AppIcon(ArrowUpFromDot, null) }
    val openRadar = remember { refreshNearbyAction(showNearbyRadarDialog) }
    IconButton(onClick = openRadar, content = { NearbyRadarIcon(privacyNearbyDiscovery) })
    val openSearch = remember { openSearchAction(isSearchActive) }
    IconButton(onClick = openSearch) { AppIcon(Search, null) }
    val openTopMenu = remember { openTopMenuAction(showTopMenu) }
    IconButton(onClick = openTopMenu) { AppIcon(MoreVertical, null) }

    val topMenuExpanded = showTopMenu.value
    val dismissTopMenu = remember { dismissTopMenuAction(showTopMenu) }
    DropdownMenu(expanded = topMenuExpanded, onDismissRequest = dismissTopMenu) {
        // Keyed on the callback, so a new initiateLockedChatsAuthentication from the caller
        // rebuilds the handler instead of keeping the first one.
        val authenticateLockedChats = remember(initiateLockedChatsAuthentication) {
            lockedChatsMenuAction(initiateLockedChatsAuthentication, showTopMenu)
        }
        DropdownMenuItem(
            text = { Text("Locked Chats") },
            onClick = authenticateLockedChats,
            leadingIcon = { AppIcon(Lock, null) }
        )
        // Keyed on onProfileClick for the same reason, while showTopMenu is captured once.
        val openProfile = remember(onProfileClick) { profileMenuAction(onProfileClick, showTopMenu) }
        DropdownMenuItem(text = { Text("Profile") }, onClick = openProfile)
        // The label gets the State object itself rather than its value, so the text can follow
        // privacyNearbyDiscovery.
        val toggleNearbyDiscovery = remember {
            nearbyRadarMenuAction(showTopMenu, showNearbyRadarDialog)
        }
        DropdownMenuItem(
            text = nearbyDiscoveryMenuLabel(privacyNearbyDiscovery),
            onClick = toggleNearbyDiscovery
        )
        // Unkeyed remember captures these MutableState instances on first composition; if the
        // caller later passes different instances, this handler keeps the old ones.
        val selectContact = remember {
            selectContactMenuAction(showTopMenu, contactSearchQuery, showSelectContactSheet)
        }
        DropdownMenuItem(text = { Text("Select Contact") }, onClick = selectContact)
        // Like the other unkeyed entries, this handler is built once and reused across
        // recompositions.
        val newDirectChat = remember {
            directChatMenuAction(showTopMenu, showDirectChatDialog)
        }
        DropdownMenuItem(text = { Text("Direct Chat") }, onClick = newDirectChat)
        val newGroup = remember {
            newGroupMenuAction(showTopMenu, showNewGroupDialog)
        }
        DropdownMenuItem(text = { Text("New Group") }, onClick = newGroup)
        // The New Broadcast entry uses the handler held in newCall.
        val newCall = remember {
            newBroadcastMenuAction(showTopMenu, showNewBroadcastDialog)
        }
        DropdownMenuItem(text = { Text("New Broadcast") }, onClick = newCall)
        val newCommunity = remember {
            newCommunityMenuAction(showTopMenu, showNewCommunityDialog)
        }
        DropdownMenuItem(text = { Text("New Community") }, onClick = newCommunity)
        // Not remembered, so a new handler is built on each composition and always uses the
        // current context and onLinkedDevicesClick.
        DropdownMenuItem(
            text = { Text("Linked Devices") },
            onClick = contextMenuAction(context, showTopMenu, onLinkedDevicesClick)
        )
        // Help & Guide is the last entry, after Linked Devices.
        val openHelp = remember {
            helpGuideMenuAction(showTopMenu, showHelpGuideDialog)
        }
        DropdownMenuItem(
            text = { Text("Help & Guide") },
            onClick = openHelp,
            leadingIcon = { AppIcon(BookOpen, null) }
        )
    }
}
