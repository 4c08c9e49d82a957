/*
 * Shows whichever chats-screen dialogs and sheets have their boolean flag switched on. Each flag
 * is a MutableState owned by the caller, and each block clears that same flag when it is dismissed
 * or finished. Data comes from DemoDataRepository flows collected as Compose state. The buttons
 * and rows hand off to small action objects that write back into the same holders. selectedChatIds
 * is shared by three dialogs: the group dialog mirrors its own member list into it, the broadcast
 * dialog starts from it, and the community dialog passes it straight to its picker and create
 * button. The blocks do not depend on each other, so several flags being true at once shows
 * several dialogs.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateSurfaceVariant
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary
import kotlinx.coroutines.delay

/**
 * The dialogs and sheets the chats top bar and menu open: nearby radar, select contact, direct
 * chat by number, new group, new broadcast list, new community and the locked-folder password.
 * The chats selected in the list are the preselected members of a new group, broadcast list or
 * community.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatsScreenDialogs(
    context: Context,
    currentTheme: State<AppThemeMode>,
    openChat: (String) -> Unit,
    selectedChatIds: MutableState<Set<String>>,
    showNearbyRadarDialog: MutableState<Boolean>,
    privacyNearbyDiscovery: State<Boolean>,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bluetoothEnableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    showSelectContactSheet: MutableState<Boolean>,
    contactSearchQuery: MutableState<String>,
    contactsPermissionDenied: MutableState<Boolean>,
    contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showDirectChatDialog: MutableState<Boolean>,
    isResolvingChat: MutableState<Boolean>,
    showNewGroupDialog: MutableState<Boolean>,
    showNewBroadcastDialog: MutableState<Boolean>,
    showNewCommunityDialog: MutableState<Boolean>,
    showAppPasswordAuthDialog: MutableState<Boolean>,
    onLockedChatsClick: () -> Unit,
) {
    // Only LIGHT_FOREST counts as light; every other theme mode gets the slate primary text
    // colour.
    val isLight = currentTheme.value == AppThemeMode.LIGHT_FOREST
    val primaryTextColor = if (isLight) DarkBlueTitle else SlateTextPrimary
    val secondaryTextColor = SlateTextSecondary
    // Collected outside every if because both the member filter for groups and broadcasts and the
    // community dialog read it.
    val chats = DemoDataRepository.chats.collectAsState()

    if (showNearbyRadarDialog.value) {
        // Collected inside the if, so the nearby and Bluetooth flows are only observed while the
        // radar dialog is open.
        val nearbyDevices = DemoDataRepository.nearbyDevices.collectAsState()
        val bluetoothState = DemoDataRepository.bluetoothNearbyState.collectAsState()
        // Dismissing and the Close button both just clear the flag. The refresh action in the
        // title also receives the flag.
        AlertDialog(
            onDismissRequest = { showNearbyRadarDialog.value = false },
            confirmButton = { TextButton(onClick = { showNearbyRadarDialog.value = false }) { Text("Close") } },
            title = { NearbyRadarHeader(primaryTextColor, NearbyRadarRefreshAction(showNearbyRadarDialog)) },
            text = {
                ChatsScreenBody(
                    nearbyDevices, privacyNearbyDiscovery, bluetoothState, bluetoothPermissionLauncher, bluetoothEnableLauncher,
                    context, SlateSurfaceVariant, secondaryTextColor, primaryTextColor, openChat, showNearbyRadarDialog
                )
            },
            containerColor = SlateSurface
        )
    }

    if (showSelectContactSheet.value) {
        // Directory and matched contacts are collected only while the sheet is shown.
        val directory = DemoDataRepository.gapporaDirectoryContacts.collectAsState()
        val matched = DemoDataRepository.matchedContacts.collectAsState()
        // Keyed on the raw query, so every keystroke restarts the effect and cancels any
        // unfinished previous run. Only the trimmed text is sent, so "ab " and "ab" search the
        // same term, though each edit still triggers a run.
        LaunchedEffect(contactSearchQuery.value) { DemoDataRepository.refreshGapporaContacts(contactSearchQuery.value.trim()) }
        ModalBottomSheet(onDismissRequest = ChatsScreenSelectContactSheetDismiss(showSelectContactSheet), containerColor = SlateSurface) {
            // The height cap makes the sheet's list scroll once it is taller than 560dp, instead
            // of growing.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp)) {
                item { NewChatHeader(currentTheme)() }
                item {
                    OutlinedTextField(
                        value = contactSearchQuery.value,
                        onValueChange = { contactSearchQuery.value = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                        placeholder = { Text("Search name or number") },
                        singleLine = true,
                        trailingIcon = { ContactSearchClearButton(contactSearchQuery, secondaryTextColor).Content() }
                    )
                }
                // Only the digits are kept, so "(555) 123-4567" becomes "5551234567" (10 digits)
                // and shows the start-chat row; fewer than 10 digits hides it.
                val digits = contactSearchQuery.value.filter { it.isDigit() }
                if (digits.length >= 10) {
                    item {
                        Column(modifier = Modifier.fillMaxWidth().clickable {
                            // The sheet flag is cleared before the action runs; the action also
                            // receives the flag and the query.
                            showSelectContactSheet.value = false
                            StartDirectChatAction(digits, contactSearchQuery, isResolvingChat, openChat, showSelectContactSheet)()
                        }) { StartChatContent(digits, contactSearchQuery, currentTheme) }
                    }
                }
                item {
                    // Closes this sheet and opens the manual direct-chat dialog; the action gets
                    // both flags.
                    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = OpenDirectChatAction(showSelectContactSheet, showDirectChatDialog))) {
                        NewContactRow(primaryTextColor, secondaryTextColor).Content()
                    }
                }
                item {
                    // Switches from the contact sheet to the nearby radar dialog; the action gets
                    // both flags.
                    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = ChatsScreenNearbyRadarAction(showSelectContactSheet, showNearbyRadarDialog))) {
                        ChatsScreenSecondaryRow(secondaryTextColor)()
                    }
                }
                // The row appears only after a denial has been recorded. Tapping it runs the same
                // permission request that openContactSheet uses.
                if (contactsPermissionDenied.value) {
                    item {
                        Text(
                            "Allow contacts access to see your saved names",
                            color = GapporaConnectivityCyan,
                            modifier = Modifier.fillMaxWidth().clickable(onClick = ChatsScreenContactsPermissionAction(contactsPermissionLauncher)).padding(14.dp)
                        )
                    }
                }
                item { HorizontalDivider() }
                // Matched phone-book contacts come first. distinctBy keeps the first entry for
                // each userId, so a user in both lists appears once, as the matched entry. This
                // also keeps the item keys unique, which LazyColumn requires.
                val contacts = (matched.value + directory.value).distinctBy { it.userId }
                // Each row's name falls back from the phone-book name for that number, to the
                // contact's localName, to its username, skipping any blank value.
                items(contacts, key = { it.userId }) { contact ->
                    val name = DemoDataRepository.localContactName(contact.phoneNumber).ifBlank { contact.localName.ifBlank { contact.username } }
                    Column(modifier = Modifier.fillMaxWidth().clickable {
                        // The sheet is closed before the repository starts the chat; openChat is
                        // handed to the repository to call.
                        showSelectContactSheet.value = false
                        DemoDataRepository.startNewDirectChatAsync(name, contact.phoneNumber, true, openChat)
                    }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text(name, color = primaryTextColor, style = MaterialTheme.typography.bodyMedium)
                        Text(contact.phoneNumber, color = secondaryTextColor, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }

    if (showDirectChatDialog.value) {
        // Name and phone are remembered inside the if, so they leave composition with the dialog
        // and start empty on every opening.
        val newDirectName = remember { mutableStateOf("") }
        val newDirectPhone = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showDirectChatDialog.value = false },
            title = { Text("Direct Chat") },
            text = { DirectChatForm(newDirectName, newDirectPhone) },
            confirmButton = { ChatsScreenStartChatButton(context, newDirectPhone, newDirectName, isResolvingChat, openChat, showDirectChatDialog)() },
            dismissButton = { DirectChatDismissButton(showDirectChatDialog) }
        )
    }

    // Chats that can be members: direct chats with a person, not groups or broadcast lists.
    val directChats = chats.value.filter { !it.isGroup && !it.isBroadcast && !it.isCommunity && !it.isOfficial }

    if (showNewGroupDialog.value) {
        val newGroupName = remember { mutableStateOf("") }
        // Seeded from the list selection once, when the dialog enters composition. Later outside
        // changes to selectedChatIds are not read back into it.
        val members = remember { mutableStateListOf<String>().apply { addAll(selectedChatIds.value) } }
        // Mirrors members into selectedChatIds. snapshotFlow emits the current set first and then
        // each new unequal set, and collection stops when the dialog leaves composition. This is
        // how the create button, which reads selectedChatIds, sees the checked members.
        LaunchedEffect(Unit) { snapshotFlow { members.toSet() }.collect { selectedChatIds.value = it } }
        // Rebuilt whenever directChats is not equal to the previous value, so the item builder
        // always lists the current eligible chats.
        val directChatsState = remember(directChats) { mutableStateOf(directChats) }
        AlertDialog(
            onDismissRequest = NewGroupDismissAction(showNewGroupDialog),
            title = { Text("New Group") },
            text = {
                Column {
                    OutlinedTextField(
                        value = newGroupName.value,
                        onValueChange = { newGroupName.value = it },
                        label = { Text("Group name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The count updates live because members is a snapshot state list.
                    Text("Add members (${members.size}):", color = secondaryTextColor, modifier = Modifier.padding(top = 8.dp))
                    // The builder gets the eligible chats and the mutable member list it checks
                    // against.
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp), content = ChatListItemsBuilder(directChatsState, members))
                }
            },
            confirmButton = { CreateGroupButton(context, newGroupName, selectedChatIds, showNewGroupDialog) },
            dismissButton = { TextButton(onClick = NewGroupCancelAction(showNewGroupDialog)) { Text("Cancel") } }
        )
    }

    if (showNewBroadcastDialog.value) {
        val newBroadcastName = remember { mutableStateOf("") }
        // Recipients start as the list selection restricted to direct chats, so selected groups,
        // broadcast lists, communities and official chats are dropped. For example, selection {a,
        // g} with direct chats {a, b} gives {a}. This is computed once per opening.
        val broadcastRecipients = remember { mutableStateOf(selectedChatIds.value.intersect(directChats.map { it.id }.toSet())) }
        // Dismissing goes through an action that also receives the name state.
        AlertDialog(
            onDismissRequest = ChatsScreenResetBroadcastDialog(showNewBroadcastDialog, newBroadcastName),
            title = { Text("New Broadcast List") },
            text = {
                BroadcastListContent(
                    newBroadcastName = newBroadcastName.value,
                    onNewBroadcastNameChange = ChatsScreenBroadcastNameChange(newBroadcastName),
                    broadcastRecipients = broadcastRecipients.value,
                    onRecipientsChange = { broadcastRecipients.value = it },
                    eligibleChats = directChats
                )
            },
            confirmButton = { ChatsScreenBroadcastButton(context, broadcastRecipients, newBroadcastName, showNewBroadcastDialog, selectedChatIds)() },
            dismissButton = { ChatsScreenDismissButton(showNewBroadcastDialog, newBroadcastName)() }
        )
    }

    if (showNewCommunityDialog.value) {
        val newCommunityName = remember { mutableStateOf("") }
        // Only group chats can join a community. The list is recomputed from the latest chats on
        // every recomposition.
        val groupChats: List<ChatSummary> = chats.value.filter { it.isGroup }
        AlertDialog(
            onDismissRequest = DismissNewCommunityDialog(showNewCommunityDialog),
            title = { Text("New Community") },
            text = {
                Column {
                    OutlinedTextField(
                        value = newCommunityName.value,
                        onValueChange = NewCommunityNameChange(newCommunityName),
                        label = { Text("Community name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // With no groups the heading changes to explain that the community starts with
                    // announcements only; the picker below is then empty.
                    Text(
                        if (groupChats.isEmpty()) "No groups yet: the community starts with its announcements only." else "Add groups:",
                        color = secondaryTextColor,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    // Unlike the group dialog, the picker receives selectedChatIds itself rather
                    // than a local copy.
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp), content = EligibleChatsLazyContent(groupChats, selectedChatIds))
                }
            },
            confirmButton = { CreateCommunityButton(context, newCommunityName, selectedChatIds, showNewCommunityDialog) },
            dismissButton = { CancelCommunityButton(showNewCommunityDialog) }
        )
    }

    if (showAppPasswordAuthDialog.value) {
        // Input and error are remembered inside the if, so reopening the dialog starts blank and
        // without an error.
        val appPasswordAuthInput = remember { mutableStateOf("") }
        val appPasswordAuthError = remember { mutableStateOf<String?>(null) }
        val lockoutUntil = LockedChatsManager.lockoutUntilMs.collectAsState()
        // Holding the time in state lets the ticking loop below trigger recomposition of the
        // countdown.
        val clock = remember { mutableStateOf(System.currentTimeMillis()) }
        // Restarts whenever the lockout end changes. It advances the clock until it reaches the
        // end, and never runs if the end is already past.
        LaunchedEffect(lockoutUntil.value) {
            clock.value = System.currentTimeMillis()
            while (clock.value < lockoutUntil.value) {
                // Sleeps at most one second and at least 1 ms per step, landing at the end
                // exactly. For example, 2500 ms left sleeps 1000, 1000, then 500.
                delay((lockoutUntil.value - clock.value).coerceIn(1L, 1000L))
                clock.value = System.currentTimeMillis()
            }
        }
        val now = clock.value
        val isCurrentlyLockedOut = now < lockoutUntil.value
        // Integer division rounds down, and the clamp keeps the countdown at 1 during the last
        // partial second. For example, 2500 ms shows 2 and 800 ms shows 1. It is also clamped to 1
        // when no lockout is active.
        val remainingSec = ((lockoutUntil.value - now) / 1000L).coerceAtLeast(1L)
        // The unlock button gets the lockout flag together with the input and error states and the
        // dialog flag.
        AlertDialog(
            onDismissRequest = { showAppPasswordAuthDialog.value = false },
            title = { Text("Locked Chats") },
            text = { ChatsScreenPasswordFields(isCurrentlyLockedOut, remainingSec, appPasswordAuthInput, appPasswordAuthError) },
            confirmButton = {
                ChatsScreenPasswordUnlockButton(onLockedChatsClick, isCurrentlyLockedOut, appPasswordAuthInput, showAppPasswordAuthDialog, appPasswordAuthError)
            },
            dismissButton = { ChatsScreenPasswordCancelButton(showAppPasswordAuthDialog) }
        )
    }
}
