/*
 * Builds the click handlers and one label for the chats top-bar overflow menu. Each factory
 * captures the flags and callbacks it is given and returns a lambda for a menu item. Handlers open
 * other screens only by setting a dialog or sheet flag, or by calling a callback. The label
 * factory reads nearby discovery and sets nothing.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.nco.app.data.repository.DemoDataRepository

// Click handlers of the chats top-bar menu. Each closes the menu first, then does its one job.

fun dismissTopMenuAction(showTopMenu: MutableState<Boolean>): () -> Unit = {
    showTopMenu.value = false
}

/**
 * The authentication itself is left to the callback; this does not set the password dialog flag.
 */
fun lockedChatsMenuAction(initiateLockedChatsAuthentication: () -> Unit, showTopMenu: MutableState<Boolean>): () -> Unit = {
    showTopMenu.value = false
    initiateLockedChatsAuthentication()
}

fun profileMenuAction(onProfileClick: () -> Unit, showTopMenu: MutableState<Boolean>): () -> Unit = {
    showTopMenu.value = false
    onProfileClick()
}

/**
 * Every opening from the menu requests a fresh nearby scan before the dialog flag is set.
 */
fun nearbyRadarMenuAction(showTopMenu: MutableState<Boolean>, showNearbyRadarDialog: MutableState<Boolean>): () -> Unit = {
    showTopMenu.value = false
    DemoDataRepository.refreshNearbyDevices()
    showNearbyRadarDialog.value = true
}

/** Menu label that tells whether nearby discovery is on. */
fun nearbyDiscoveryMenuLabel(privacyNearbyDiscovery: State<Boolean>): @Composable () -> Unit = {
    Text(if (privacyNearbyDiscovery.value) "Nearby Radar (ON)" else "Nearby Radar (OFF)")
}

/**
 * Unlike openContactSheet, this opens the sheet directly, without checking the contacts permission
 * or loading phone contacts.
 */
fun selectContactMenuAction(
    showTopMenu: MutableState<Boolean>,
    contactSearchQuery: MutableState<String>,
    showSelectContactSheet: MutableState<Boolean>
): () -> Unit = {
    showTopMenu.value = false
    contactSearchQuery.value = ""
    showSelectContactSheet.value = true
}

fun directChatMenuAction(showTopMenu: MutableState<Boolean>, showDirectChatDialog: MutableState<Boolean>): () -> Unit = {
    showTopMenu.value = false
    showDirectChatDialog.value = true
}

fun newGroupMenuAction(showTopMenu: MutableState<Boolean>, showNewGroupDialog: MutableState<Boolean>): () -> Unit = {
    showTopMenu.value = false
    showNewGroupDialog.value = true
}

fun newBroadcastMenuAction(showTopMenu: MutableState<Boolean>, showNewBroadcastDialog: MutableState<Boolean>): () -> Unit = {
    showTopMenu.value = false
    showNewBroadcastDialog.value = true
}

fun newCommunityMenuAction(showTopMenu: MutableState<Boolean>, showNewCommunityDialog: MutableState<Boolean>): () -> Unit = {
    showTopMenu.value = false
    showNewCommunityDialog.value = true
}

/** "Linked Devices": closes the menu and opens the linked devices screen. */
fun contextMenuAction(context: Context, showTopMenu: MutableState<Boolean>, onLinkedDevicesClick: () -> Unit): () -> Unit = {
    showTopMenu.value = false
    onLinkedDevicesClick()
}

fun helpGuideMenuAction(showTopMenu: MutableState<Boolean>, showHelpGuideDialog: MutableState<Boolean>): () -> Unit = {
    showTopMenu.value = false
    showHelpGuideDialog.value = true
}
