/*
 * Builds the chats tab from repository flows collected as Compose state, plus locally remembered
 * flags. These flags drive the search bar, selection mode, the archived view and every dialog. The
 * visible list is recomputed on each recomposition from the current filter, search and archive
 * flags. Activity-result launchers are created here and handed to the top bar and
 * ChatsScreenDialogs, so their results come back into this function's state. The flags are owned
 * here and passed down as MutableState, letting any child open a dialog by setting its flag.
 */
package chat.nco.app.ui.screens.chats

import android.app.Activity
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.repository.MediaHelper
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.ui.components.HelpAndGuideDialog
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaLightSurface
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateTextSecondary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The chats tab: header with the own avatar, top-bar actions and menu, search, the four filters,
 * pending invitations, the locked-folder card and the chat list with long-press selection
 * (pin / archive / lock / delete). The menu's dialogs (new chat, group, broadcast, community,
 * nearby radar, help) are in ChatsScreenDialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    onChatClick: (String) -> Unit,
    onSettingsClick: () -> Unit,
    onProfileClick: () -> Unit,
    onLockedChatsClick: () -> Unit,
    onLinkedDevicesClick: () -> Unit = {}
) {
    val context = LocalContext.current
    // Each collectAsState subscribes to a repository flow. Reading .value here or in a child
    // recomposes that reader when the flow emits.
    val currentTheme = DemoDataRepository.appTheme.collectAsState()
    val chats = DemoDataRepository.chats.collectAsState()
    val lockedChatIds = DemoDataRepository.lockedChatIds.collectAsState()
    val privacyNearbyDiscovery = DemoDataRepository.privacyNearbyDiscovery.collectAsState()
    val myName = DemoDataRepository.myUserName.collectAsState()
    val myAvatarUri = DemoDataRepository.myAvatarUri.collectAsState()
    val pendingInvitations = DemoDataRepository.pendingInvitations.collectAsState()
    // Computed once per recomposition and used for the invitation card colours.
    val isLight = currentTheme.value == AppThemeMode.LIGHT_FOREST

    // Repository callbacks may arrive on a network thread; navigation runs on the main thread.
    val openChat: (String) -> Unit = remember(onChatClick) { { id -> GapporaLiveClient.runOnMain { onChatClick(id) } } }

    val isSearchActive = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val selectedFilter = remember { mutableStateOf("All") }
    val showArchived = remember { mutableStateOf(false) }
    // Selection is a set of chat ids. Selection mode is derived from the set being non-empty
    // rather than stored, so clearing the set both ends the mode and swaps the top bar back.
    val selectedChatIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isSelectionMode = selectedChatIds.value.isNotEmpty()

    val showTopMenu = remember { mutableStateOf(false) }
    val showNearbyRadarDialog = remember { mutableStateOf(false) }
    val showSelectContactSheet = remember { mutableStateOf(false) }
    val contactSearchQuery = remember { mutableStateOf("") }
    val contactsPermissionDenied = remember { mutableStateOf(false) }
    val showDirectChatDialog = remember { mutableStateOf(false) }
    val showNewGroupDialog = remember { mutableStateOf(false) }
    val showNewBroadcastDialog = remember { mutableStateOf(false) }
    val showNewCommunityDialog = remember { mutableStateOf(false) }
    val showHelpGuideDialog = remember { mutableStateOf(false) }
    val showAppPasswordAuthDialog = remember { mutableStateOf(false) }
    // While true, the start-by-number row ignores taps through its enabled flag. It is also handed
    // to the dialogs.
    val isResolvingChat = remember { mutableStateOf(false) }

    // Camera in the top bar: the photo is posted as a status.
    val pendingChatsCameraFile = remember { mutableStateOf<File?>(null) }
    // TakePicture only reports success, so the target file is kept in pendingChatsCameraFile
    // between launch and result.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val f = pendingChatsCameraFile.value
        // Success alone is not enough: the file must also exist and be non-empty before it is
        // posted. A cancelled capture returns false and nothing is posted.
        if (success && f != null && f.exists() && f.length() > 0L) {
            DemoDataRepository.addStatusStory(caption = "Captured Photo 📸", bgHex = "#047857", contentType = "image", mediaUrl = f.absolutePath)
            Toast.makeText(context, "Photo Status Published! ✓", Toast.LENGTH_SHORT).show()
        }
        // Cleared after every result, success or not, so a later result cannot pick up a stale
        // file.
        pendingChatsCameraFile.value = null
    }
    val contactsPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        contactsPermissionDenied.value = !granted
        if (granted) DemoDataRepository.loadPhoneContactsAndMatch(context)
        showSelectContactSheet.value = true
    }
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Both Bluetooth launchers ignore their result and simply refresh, so a denied or
        // cancelled request still triggers a refresh.
        DemoDataRepository.refreshNearbyDevices()
    }
    val bluetoothEnableLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        DemoDataRepository.refreshNearbyDevices()
    }

    // The own avatar for the header, loaded off the main thread.
    val avatarBitmap = produceState<Bitmap?>(null, myAvatarUri.value) {
        // produceState is keyed on the avatar uri: a new uri cancels the running load and starts
        // another. Until a load finishes, the header gets null, and a 96 by 96 thumbnail is
        // requested.
        value = withContext(Dispatchers.IO) { MediaHelper.loadThumbnail(context, myAvatarUri.value, 96, 96) }
    }

    // Locked folder: an open unlock session goes straight in; otherwise the auth mode decides
    // between the biometric prompt and the app password dialog.
    val initiateLockedChatsAuthentication: () -> Unit = remember(onLockedChatsClick, onSettingsClick) {
        {
            // Read once per tap, so the biometric error lambda below uses the value from that
            // moment.
            val passwordSet = LockedChatsManager.isPasswordSet.value
            // The biometric prompt needs a FragmentActivity. With any other context, activity is
            // null and the password path is taken.
            val activity = context as? FragmentActivity
            // Only a false result from checkAutoRelock skips authentication, and the check runs
            // again on every tap.
            if (!LockedChatsManager.checkAutoRelock()) {
                onLockedChatsClick()
            } else if (LockedChatsManager.authMode.value == LockedChatsManager.AUTH_MODE_APP_PASSWORD ||
                activity == null ||
                LockedChatsManager.checkBiometricAvailability(context) != LockedChatsManager.BiometricAvailability.AVAILABLE
            ) {
                // With no password set there is nothing to check against, so the user gets a hint
                // and is sent to settings.
                if (passwordSet) {
                    showAppPasswordAuthDialog.value = true
                } else {
                    Toast.makeText(context, "Set a Locked Chats password first", Toast.LENGTH_SHORT).show()
                    onSettingsClick()
                }
            } else {
                // A biometric error falls back to the password dialog when a password exists;
                // otherwise the prompt's own message is toasted.
                LockedChatsManager.promptBiometric(
                    activity = activity,
                    onSuccess = onLockedChatsClick,
                    onError = { message ->
                        if (passwordSet) showAppPasswordAuthDialog.value = true
                        else Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }

    // Recomputed on every recomposition. The query only applies while the search bar is open, so a
    // query left over after closing has no effect.
    val filteredChats = DemoDataRepository.sortAndFilterChats(
        chats = chats.value,
        filter = selectedFilter.value,
        searchQuery = if (isSearchActive.value) searchQuery.value else "",
        lockedChatIds = lockedChatIds.value,
        showLockedOnly = false,
        includeArchived = showArchived.value
    )
    // Counts archived chats that are not locked. For example, four archived chats with one of them
    // locked give "Archived (3)".
    val archivedCount = chats.value.count { it.isArchived && !lockedChatIds.value.contains(it.id) }

    // Back is intercepted only while one of the three modes is active; otherwise it falls through
    // to normal navigation. Because of the when order, each press leaves selection first, then
    // search, then the archive view.
    BackHandler(enabled = isSelectionMode || isSearchActive.value || showArchived.value) {
        when {
            isSelectionMode -> selectedChatIds.value = emptySet()
            isSearchActive.value -> CloseSearchHandler(isSearchActive, searchQuery)()
            else -> showArchived.value = false
        }
    }

    // The top bar has three exclusive forms, chosen in this order: selection, search, normal.
    Scaffold(
        topBar = {
            when {
                // Each bulk action applies to the whole selected set and then clears it, which
                // also ends selection mode. Only the lock action shows a toast.
                isSelectionMode -> TopAppBar(
                    title = { Text("${selectedChatIds.value.size} selected") },
                    navigationIcon = {
                        IconButton(onClick = { selectedChatIds.value = emptySet() }) { Icon(Icons.Default.Close, "Cancel selection") }
                    },
                    actions = {
                        IconButton(onClick = {
                            DemoDataRepository.togglePinChats(selectedChatIds.value)
                            selectedChatIds.value = emptySet()
                        }) { Icon(Icons.Default.PushPin, "Pin") }
                        IconButton(onClick = {
                            DemoDataRepository.toggleArchiveChats(selectedChatIds.value)
                            selectedChatIds.value = emptySet()
                        }) { Icon(Icons.Default.Archive, "Archive") }
                        IconButton(onClick = {
                            DemoDataRepository.toggleLockChats(selectedChatIds.value)
                            selectedChatIds.value = emptySet()
                            Toast.makeText(context, "Chats locked 🔒", Toast.LENGTH_SHORT).show()
                        }) { Icon(Icons.Default.Lock, "Lock") }
                        IconButton(onClick = {
                            DemoDataRepository.deleteChats(selectedChatIds.value)
                            selectedChatIds.value = emptySet()
                        }) { Icon(Icons.Default.Delete, "Delete") }
                    }
                )
                // The search bar parts are objects invoked at once; ClearQueryButtonContent
                // receives the actions RowScope through this.
                isSearchActive.value -> TopAppBar(
                    title = { SearchTextFieldContent(searchQuery)() },
                    navigationIcon = { SearchIconButtonContent(isSearchActive, searchQuery)() },
                    actions = { ClearQueryButtonContent(searchQuery)(this) }
                )
                else -> TopAppBar(
                    title = { ChatsHeader(onProfileClick, avatarBitmap.value, myName) },
                    actions = ChatsScreenTopAppBarContent(
                        context, cameraLauncher, pendingChatsCameraFile, showNearbyRadarDialog, privacyNearbyDiscovery,
                        isSearchActive, showTopMenu, initiateLockedChatsAuthentication, onProfileClick, contactSearchQuery,
                        showSelectContactSheet, showDirectChatDialog, showNewGroupDialog, showNewBroadcastDialog,
                        showNewCommunityDialog, showHelpGuideDialog, onLinkedDevicesClick
                    )
                )
            }
        },
        floatingActionButton = {
            if (!isSelectionMode) {
                // The button is hidden in selection mode. Its action gets the contacts permission
                // launcher and the sheet flags, and the launcher's callback above opens the sheet.
                FloatingActionButton(
                    onClick = OpenContactSheetAction(context, contactsPermissionLauncher, contactSearchQuery, contactsPermissionDenied, showSelectContactSheet),
                    containerColor = GapporaCommBlue,
                    contentColor = Color.White
                ) { Icon(Icons.AutoMirrored.Filled.Chat, "New chat") }
            }
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            item(key = "filters") {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The chip label doubles as the value stored in selectedFilter and passed to
                    // sortAndFilterChats, and "All" is the initial value.
                    items(listOf("All", "Unread", "Groups", "Official")) { filter ->
                        FilterChip(
                            selected = selectedFilter.value == filter,
                            onClick = { selectedFilter.value = filter },
                            label = { Text(filter) },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = GapporaCommBlue, selectedLabelColor = Color.White)
                        )
                    }
                }
            }
            // A typed number in search offers a direct chat with it.
            val digits = searchQuery.value.filter { it.isDigit() }
            // Non-digits are dropped before counting, so "12-34-56-78-90" keeps 10 digits and
            // shows the row, while 9 digits do not.
            if (isSearchActive.value && digits.length >= 10) {
                item(key = "start_chat_with_number") {
                    Column(modifier = Modifier.fillMaxWidth().clickable(
                        enabled = !isResolvingChat.value,
                        onClick = StartDirectChatAction(digits, searchQuery, isResolvingChat, openChat, isSearchActive)
                    )) {
                        StartChatContent(digits, searchQuery, currentTheme)
                    }
                }
            }
            // Split on the same digits.length < 10 test, so the no-results hint and the number row
            // never show together.
            if (isSearchActive.value && filteredChats.isEmpty() && digits.length < 10) {
                item(key = "no_results") {
                    Text(
                        "No chats found. Tap here to start a direct chat by number.",
                        color = SlateTextSecondary,
                        modifier = Modifier.fillMaxWidth().clickable(onClick = CloseSearchAndShowDirectChat(isSearchActive, showDirectChatDialog)).padding(16.dp)
                    )
                }
            }
            // Invitations appear only on the plain list, never during search or in the archive
            // view.
            if (!isSearchActive.value && !showArchived.value) {
                items(pendingInvitations.value, key = { "inv_" + it.id }) { inv ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = if (isLight) GapporaLightSurface else SlateSurface)
                    ) {
                        ChatsScreenInvitationContent(inv, currentTheme, openChat)
                    }
                }
            }
            // onChatClick looks the id up again in filteredChats, and an id missing from the
            // current list is ignored.
            ChatsListContent(
                filteredChats = filteredChats,
                lockedChatIds = lockedChatIds,
                isSearchActive = isSearchActive,
                selectedFilter = selectedFilter,
                initiateLockedChatsAuthentication = initiateLockedChatsAuthentication,
                currentTheme = currentTheme,
                isSelectionMode = isSelectionMode,
                onChatClick = { id -> filteredChats.firstOrNull { it.id == id }?.let { ChatRowClickHandler(openChat, it, isSearchActive, searchQuery)() } },
                selectedChatIds = selectedChatIds
            )
            // Hidden during search. In the archive view it stays visible while archivedCount > 0
            // and reads "Back to chats". If the count drops to zero there, only the back button
            // leaves the view.
            if (archivedCount > 0 && !isSearchActive.value) {
                item(key = "archived_toggle") {
                    Row(modifier = Modifier.fillMaxWidth().clickable { showArchived.value = !showArchived.value }.padding(16.dp)) {
                        Icon(Icons.Default.Archive, contentDescription = null, tint = SlateTextSecondary)
                        Text(
                            if (showArchived.value) "Back to chats" else "Archived ($archivedCount)",
                            color = SlateTextSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(start = 12.dp)
                        )
                    }
                }
            }
        }
    }

    // Placed after the Scaffold and driven by the flags declared above, so setting a flag anywhere
    // on the screen shows the matching dialog.
    ChatsScreenDialogs(
        context = context,
        currentTheme = currentTheme,
        openChat = openChat,
        selectedChatIds = selectedChatIds,
        showNearbyRadarDialog = showNearbyRadarDialog,
        privacyNearbyDiscovery = privacyNearbyDiscovery,
        bluetoothPermissionLauncher = bluetoothPermissionLauncher,
        bluetoothEnableLauncher = bluetoothEnableLauncher,
        showSelectContactSheet = showSelectContactSheet,
        contactSearchQuery = contactSearchQuery,
        contactsPermissionDenied = contactsPermissionDenied,
        contactsPermissionLauncher = contactsPermissionLauncher,
        showDirectChatDialog = showDirectChatDialog,
        isResolvingChat = isResolvingChat,
        showNewGroupDialog = showNewGroupDialog,
        showNewBroadcastDialog = showNewBroadcastDialog,
        showNewCommunityDialog = showNewCommunityDialog,
        showAppPasswordAuthDialog = showAppPasswordAuthDialog,
        onLockedChatsClick = onLockedChatsClick
    )
    if (showHelpGuideDialog.value) {
        // The help guide is drawn here directly, and dismissing it goes through
        // ChatsScreenHideHelpGuideAction with the same flag.
        HelpAndGuideDialog(onDismissRequest = ChatsScreenHideHelpGuideAction(showHelpGuideDialog))
    }
}
