/*
 * Shows a group's info screen and a small header card, built with Jetpack Compose. GroupInfoScreen
 * collects the chat list, theme, locked ids and contact lists from DemoDataRepository flows and
 * fetches the group's details on entry. It then merges the chat summary with those details to
 * decide the admin, removed and left flags that gate every menu item, row and button. Each group
 * action goes to the repository with onRefresh and onError handlers built by groupActionResult,
 * and the add, role and removal paths re-fetch details afterwards. Dialogs are driven by boolean
 * state flags that rows or menu items set and the dialogs clear. GroupInfoItem draws a header from
 * a GroupDetails state holder and falls back to the chat summary.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.net.GroupDetails
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateTextSecondary
import chat.nco.app.ui.theme.VerifiedBlue
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.RemoveModerator
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.GroupMember
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.EmeraldPrimary
import chat.nco.app.ui.theme.GapporaLightBackground
import chat.nco.app.ui.theme.SlateBackground
import chat.nco.app.ui.theme.SlateDivider
import coil.compose.AsyncImage

/**
 * Draws a centred header for a group: a circular initial, the title, a member count line, an
 * optional description and a fixed transport label. Each value prefers the fetched GroupDetails in
 * groupDetails, then the ChatSummary, then a literal default, so the card renders even while both
 * are null. Reading groupDetails.value inside the composable means a write to that state
 * recomposes the card.
 */
@Composable
internal fun GroupInfoItem(
    itemScope: LazyItemScope,
    currentChat: ChatSummary?,
    groupDetails: MutableState<GroupDetails?>,
) {
    // The body runs with the LazyItemScope as receiver, so item-scope members are available to the
    // content.
    with(itemScope) {
        Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
            val details = groupDetails.value
            // The title used only for the initial falls back to the single letter "G", while the
            // visible title below falls back to "Group". Example: a details title of "hikers"
            // gives the initial "H", because only the first character is kept and then uppercased.
            val title = details?.title ?: currentChat?.title ?: "G"
            val initial = title.take(1).uppercase()
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(GapporaCommBlue.copy(alpha = 0.2f))
                        .border(2.dp, GapporaCommBlue, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = initial, color = GapporaCommBlue, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    text = details?.title ?: currentChat?.title ?: "Group",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(4.dp))
                // Count order is details.memberCount, then the chat's memberCount, then the size
                // of the fetched member list, then 1. Example: details null and a chat memberCount
                // of 7 gives "Group · 7 members"; details with no memberCount, four members and no
                // chat count gives 4.
                val mc = details?.memberCount ?: currentChat?.memberCount ?: details?.members?.size ?: 1
                Text(
                    text = "Group · $mc members",
                    style = MaterialTheme.typography.bodyMedium,
                    color = SlateTextSecondary,
                )
                // A blank group description falls back to the chat's description
                val desc = details?.description?.takeIf { it.isNotBlank() } ?: currentChat?.description ?: ""
                // Both the spacer and the text sit inside this check, so a blank description
                // leaves no gap in the layout.
                if (desc.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = desc,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The label is constant text and is not derived from any connection state.
                Text(
                    text = "Authenticated TLS Transport · Gappora",
                    style = MaterialTheme.typography.labelSmall,
                    color = VerifiedBlue,
                )
            }
        }
    }
}

/**
 * Full group info screen for groupId. It keeps the fetched GroupDetails and a loading flag in
 * local state and derives three status flags that decide which menu items, rows, buttons and
 * dialogs appear. onBackClick serves both the back arrow and the navigation after a successful
 * leave or delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(
    groupId: String,
    onBackClick: () -> Unit,
    onMemberClick: (String) -> Unit = {}
) {
    val context = LocalContext.current
    // Each flow is collected as Compose state, so a new emission recomposes the screen: chats
    // feeds currentChat, appTheme the list background, lockedChatIds the lock switch, and the two
    // contact flows the add-member dialog.
    val chats by DemoDataRepository.chats.collectAsState()
    val currentTheme by DemoDataRepository.appTheme.collectAsState()
    val lockedChatIds by DemoDataRepository.lockedChatIds.collectAsState()
    val gapporaDirectoryContacts by DemoDataRepository.gapporaDirectoryContacts.collectAsState()
    val matchedContacts by DemoDataRepository.matchedContacts.collectAsState()

    // Looked up again only when chats or groupId change; it is null when the group is not in the
    // chat list, which every later fallback chain allows for.
    val currentChat = remember(chats, groupId) {
        chats.find { it.id == groupId }
    }

    // isLoading starts true, so the first frame shows the spinner and "Loading…" until the first
    // fetch answers; groupDetails stays null until then.
    var groupDetails by remember { mutableStateOf<GroupDetails?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // Local function that marks loading and asks the repository for the group's details; its
    // callback stores the result, which may be null, and clears loading. The add, role-change and
    // removal flows call it again after their repository action so the member list reflects the
    // change.
    fun refreshDetails() {
        isLoading = true
        DemoDataRepository.fetchGroupDetails(groupId) { details ->
            groupDetails = details
            isLoading = false
        }
    }

    // Keyed on groupId, so it runs once when the screen enters composition and again if groupId
    // changes, fetching details before requesting the server conversation list.
    LaunchedEffect(groupId) {
        refreshDetails()
        DemoDataRepository.fetchServerConversations()
    }

    // Each flag is true if either source says so, so the chat summary and the fetched details can
    // each raise a status the other lacks. Example: the chat has isAdmin false but details report
    // role "admin", so isAdmin is true. Role and status are matched as exact lowercase strings.
    val isAdmin = currentChat?.isAdmin == true || groupDetails?.role == "admin"
    val isRemoved = currentChat?.isRemoved == true || groupDetails?.status == "removed"
    val isLeft = currentChat?.isLeft == true || groupDetails?.status == "left"

    // Used to tag the user's own member row with "(You)", to keep that row out of canManage, and
    // to drop the user from the add-member candidates.
    val currentUserId = GapporaLiveClient.currentUserId

    // Edit state
    var showEditInfoDialog by remember { mutableStateOf(false) }
    // Seeded from the chat summary only on first composition, because remember has no keys here;
    // the edit menu item reseeds both fields from the fetched details before it opens the dialog.
    var editTitleText by remember { mutableStateOf(currentChat?.title ?: "") }
    var editDescText by remember { mutableStateOf(currentChat?.description ?: "") }

    // Add member state
    var showAddMemberDialog by remember { mutableStateOf(false) }
    // Holds the userIds picked in the add dialog; each toggle assigns a new set instead of
    // mutating, and that assignment is what triggers recomposition.
    var selectedMemberUserIds by remember { mutableStateOf(setOf<String>()) }

    // Member action state
    var selectedMemberForAction by remember { mutableStateOf<GroupMember?>(null) }
    var showMemberActionDialog by remember { mutableStateOf(false) }
    // Leave and delete confirmations have their own flags, so the bottom buttons only open a
    // dialog and do no work themselves.
    var showLeaveConfirmDialog by remember { mutableStateOf(false) }
    var showDeleteConfirmDialog by remember { mutableStateOf(false) }

    // The body is one LazyColumn whose items depend on the status flags; the dialogs are composed
    // after the Scaffold so they appear above it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Group Info", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    var showOptionsMenu by remember { mutableStateOf(false) }
                    IconButton(onClick = { showOptionsMenu = true }) {
                        // The menu's open flag is remembered inside the actions slot; each item
                        // closes the menu before running its action.
                        Icon(Icons.Default.MoreVert, contentDescription = "Options")
                    }
                    DropdownMenu(expanded = showOptionsMenu, onDismissRequest = { showOptionsMenu = false }) {
                        // Every current member can share the invite link; only admins can edit.
                        if (!isRemoved && !isLeft) {
                            // Builds a share handler from groupId, the chat summary and the
                            // context and invokes it in the same click.
                            DropdownMenuItem(
                                text = { Text("Share Group Link") },
                                leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
                                onClick = { showOptionsMenu = false; ShareGroupLinkClick(groupId, currentChat, context)() }
                            )
                        }
                        // Editing needs admin status and current membership. Example: isAdmin true
                        // with isLeft true hides both the share and the edit item, leaving the
                        // menu empty.
                        if (isAdmin) {
                            if (!isRemoved && !isLeft) {
                                // Opening the editor copies the latest values into the text
                                // fields, preferring fetched details over the chat summary, so
                                // reopening the dialog discards unsaved typing.
                                DropdownMenuItem(
                                    text = { Text("Edit Title & Description") },
                                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                                    onClick = {
                                        showOptionsMenu = false
                                        editTitleText = groupDetails?.title ?: currentChat?.title ?: ""
                                        editDescText = groupDetails?.description ?: currentChat?.description ?: ""
                                        showEditInfoDialog = true
                                    }
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(if (currentTheme == AppThemeMode.LIGHT_FOREST) GapporaLightBackground else SlateBackground)
        ) {
            // Status banners
            if (isRemoved) {
                // Removed is checked before left, so when both flags are true only the red removed
                // banner appears.
                item {
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFE53935).copy(alpha = 0.12f)),
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFE53935))
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("You have been removed from this group. You can still delete the chat.", color = Color(0xFFE53935), fontSize = 13.sp)
                        }
                    }
                }
            } else if (isLeft) {
                item {
                    Card(
                        colors = CardDefaults.cardColors(containerColor = EmeraldPrimary.copy(alpha = 0.12f)),
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Info, contentDescription = null, tint = EmeraldPrimary)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("You have left this group. You can still delete the chat.", color = EmeraldPrimary, fontSize = 13.sp)
                        }
                    }
                }
            }

            // Avatar and title
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Uses the chat's avatarUrl when present and a fixed remote placeholder image
                    // otherwise; the image library loads it and crops it into the 80 dp circle.
                    AsyncImage(
                        model = currentChat?.avatarUrl ?: "https://images.unsplash.com/photo-1522202176988-66273c2fd55f?w=128&h=128&fit=crop&crop=faces",
                        contentDescription = null,
                        modifier = Modifier.size(80.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(groupDetails?.title ?: currentChat?.title ?: "Group", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                        color = MaterialTheme.colorScheme.onSurface)
                    Spacer(modifier = Modifier.height(2.dp))
                    // Count order here differs from GroupInfoItem: the fetched member list size
                    // comes before the chat's memberCount, then 0. Example: three fetched members
                    // and a chat memberCount of 10 shows "3 members".
                    Text(
                        if (isLoading) "Loading…" else "${groupDetails?.members?.size ?: currentChat?.memberCount ?: 0} members",
                        color = Color.Gray, fontSize = 14.sp
                    )
                }
            }

            // Info section
            item {
                HorizontalDivider(color = SlateDivider)
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text("Info", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = EmeraldPrimary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        Text("Description", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                        Spacer(modifier = Modifier.height(4.dp))
                        // Only the fetched description is used, with no fallback to the chat
                        // summary; isNotEmpty keeps a whitespace-only description as it is, while
                        // null or an empty value shows the placeholder.
                        val desc = groupDetails?.description?.takeIf { it.isNotEmpty() } ?: "No announcement set"
                        Text(desc, fontSize = 13.sp, color = SlateTextSecondary)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !isRemoved && !isLeft) {}.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.NotificationsOff, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
                        Spacer(modifier = Modifier.width(20.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Mute notification", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                            Text("Off", fontSize = 13.sp, color = Color.Gray)
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !isRemoved && !isLeft) {}.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Lock state is read from the collected id set on each recomposition, so
                        // once the repository emits a changed set the icon, caption and switch all
                        // flip together.
                        val isLocked = lockedChatIds.contains(groupId)
                        Icon(if (isLocked) Icons.Default.Lock else Icons.Default.LockOpen, contentDescription = null, tint = if (isLocked) EmeraldPrimary else MaterialTheme.colorScheme.onSurface)
                        Spacer(modifier = Modifier.width(20.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Lock Chat", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                            Text(if (isLocked) "Secured" else "Unsecured", fontSize = 13.sp, color = Color.Gray)
                        }
                        // The toast text is chosen from lockedChatIds before toggleLockChat runs,
                        // so it names the state being switched to. If the chat is locked now, the
                        // user sees "Chat Unsecured". Moving the toast after the toggle call would
                        // not change this, because lockedChatIds is only re-read on the next
                        // recomposition.
                        Switch(checked = lockedChatIds.contains(groupId), onCheckedChange = {
                            android.widget.Toast.makeText(context, if (lockedChatIds.contains(groupId)) "Chat Unsecured" else "Chat Secured & Locked", android.widget.Toast.LENGTH_SHORT).show()
                            DemoDataRepository.toggleLockChat(groupId)
                        }, enabled = !isRemoved && !isLeft, colors = SwitchDefaults.colors(checkedThumbColor = EmeraldPrimary, checkedTrackColor = EmeraldPrimary.copy(alpha = 0.5f), uncheckedThumbColor = Color.Gray, uncheckedTrackColor = Color.LightGray))
                    }
                }
            }

            // Members section
            item { HorizontalDivider(color = SlateDivider) }
            // Empty when details are null, so a fetch that yields null leads to "0 members" and no
            // member rows.
            val members = groupDetails?.members ?: emptyList()
            item {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // While loading the header reads only "Members"; afterwards it counts the
                    // fetched list.
                    Text(if (isLoading) "Members" else "${members.size} members", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = EmeraldPrimary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                    // The Add Members row needs admin status and not being removed; opening the
                    // dialog clears any earlier selection first.
                    if (isAdmin && !isRemoved) {
                        Column {
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    selectedMemberUserIds = emptySet()
                                    showAddMemberDialog = true
                                }.padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(modifier = Modifier.size(44.dp).clip(CircleShape).background(GapporaCommBlue.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                                    Icon(Icons.Default.PersonAdd, contentDescription = null, tint = GapporaCommBlue)
                                }
                                Spacer(modifier = Modifier.width(12.dp))
                                Text("Add Members", color = GapporaCommBlue, fontWeight = FontWeight.SemiBold)
                            }
                            HorizontalDivider(color = SlateDivider)
                        }
                    }
                }
            }

            // While loading, the whole member list is replaced by one spinner item; role changes
            // and removals set isLoading too, so the list also gives way to the spinner during
            // them.
            if (isLoading) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = GapporaCommBlue, modifier = Modifier.size(28.dp))
                    }
                }
            } else {
                // Booleans order false before true, so descending order puts admins first;
                // Kotlin's sort is stable, so each group keeps its incoming order. Example: [bob
                // member, ann admin, cy member] becomes [ann, bob, cy].
                items(members.sortedByDescending { it.role == "admin" }) { member ->
                    val memberIsAdmin = member.role == "admin"
                    val isSelf = member.userId == currentUserId
                    // A row can be tapped only by an admin who has not been removed, and never on
                    // the user's own row; the chevron and the action dialog follow the same flag.
                    val canManage = isAdmin && !isRemoved && !isSelf

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = canManage) {
                                selectedMemberForAction = member
                                showMemberActionDialog = true
                            }
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The avatar is an image requested from a remote generator with the
                        // username in the query, so members need no stored photo.
                        AsyncImage(
                            model = "https://ui-avatars.com/api/?name=${member.username}&background=random&color=fff&size=128",
                            contentDescription = null,
                            modifier = Modifier.size(44.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(member.username, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                                if (isSelf) {
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("(You)", fontSize = 11.sp, color = Color.Gray)
                                }
                            }
                            Text(member.phoneNumber, fontSize = 12.sp, color = Color.Gray)
                        }
                        // The Admin badge depends only on the member's role, not on the viewer's.
                        if (memberIsAdmin) {
                            Surface(shape = RoundedCornerShape(8.dp), color = EmeraldPrimary.copy(alpha = 0.15f)) {
                                Text("Admin", fontSize = 10.sp, color = EmeraldPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                            }
                        }
                        if (canManage) {
                            Spacer(modifier = Modifier.width(4.dp))
                            Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color.Gray, modifier = Modifier.size(16.dp))
                        }
                    }
                    HorizontalDivider(color = SlateDivider)
                }
            }

            // Bottom actions
            item {
                // Admins who are not removed get Exit Group and Delete Group; everyone else gets
                // Delete Chat, plus Exit Group while still a member. Example: a removed admin
                // falls into the else branch and sees only Delete Chat.
                if (isAdmin && !isRemoved) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Button(
                            onClick = { showLeaveConfirmDialog = true },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Icon(Icons.Default.Logout, contentDescription = null)
                            Text("  Exit Group", fontWeight = FontWeight.Bold)
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        Button(
                            onClick = { showDeleteConfirmDialog = true },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = null)
                            Text("  Delete Group", fontWeight = FontWeight.Bold)
                        }
                    }
                } else {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        if (!isRemoved && !isLeft) {
                            Button(
                                onClick = { showLeaveConfirmDialog = true },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                Icon(Icons.Default.Logout, contentDescription = null)
                                Text("  Exit Group", fontWeight = FontWeight.Bold)
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                        Button(
                            onClick = { showDeleteConfirmDialog = true },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = null)
                            Text("  Delete Chat", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }

    // Edit info dialog
    if (showEditInfoDialog) {
        // Save sends the trimmed title and description to updateGroupInfo. Its onRefresh handler
        // re-fetches details with fetchGroupDetails directly and clears isLoading right after
        // starting that fetch. The dialog is hidden in the same click without waiting for either
        // handler. Cancel or a tap outside only hides the dialog, and the typed text stays until
        // the menu item reseeds it.
        AlertDialog(
            onDismissRequest = { showEditInfoDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        val t = editTitleText.trim()
                        if (t.isEmpty()) {
                            // A title that trims to empty, such as "   ", shows a toast and
                            // returns from the click lambda, so the dialog stays open and nothing
                            // is sent.
                            android.widget.Toast.makeText(context, "Group name needed", android.widget.Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        isLoading = true
                        DemoDataRepository.updateGroupInfo(groupId, t, editDescText.trim(), groupActionResult(
                            onRefresh = { DemoDataRepository.fetchGroupDetails(groupId) { groupDetails = it }; isLoading = false },
                            onError = { android.widget.Toast.makeText(context, it, android.widget.Toast.LENGTH_SHORT).show(); isLoading = false })
                        )
                        showEditInfoDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue)
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { showEditInfoDialog = false }) { Text("Cancel") }
            },
            title = { Text("Edit Group Details", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // singleLine keeps the name on one line; the description field shows up to
                    // three lines but does not cap its length.
                    OutlinedTextField(value = editTitleText, onValueChange = { editTitleText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Group Name") }, singleLine = true)
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(value = editDescText, onValueChange = { editDescText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Description") }, maxLines = 3)
                }
            }
        )
    }

    // Add members dialog
    if (showAddMemberDialog) {
        // Computed only while the dialog is shown, from the current fetched members; with details
        // null, nobody is excluded as an existing member.
        val existingMemberIds = (groupDetails?.members ?: emptyList()).map { it.userId }.toSet()
        // The merged list is remembered per pair of contact lists; distinctBy keeps the first
        // entry for each userId, so a directory contact wins over a matched contact with the same
        // id.
        val allContacts = remember(gapporaDirectoryContacts, matchedContacts) {
            (gapporaDirectoryContacts + matchedContacts).distinctBy { it.userId }
        }
        // Example: directory [u1, u2], matched [u2, u3], members [u1] and self u3 leave the single
        // candidate u2.
        val availableContacts = allContacts.filter { it.userId !in existingMemberIds && it.userId != currentUserId }

        // Confirm is disabled with nothing selected. The onRefresh handler closes the dialog,
        // clears the selection, re-fetches details and shows a toast; the onError handler shows
        // the message and clears isLoading, leaving the dialog and the selection in place.
        AlertDialog(
            onDismissRequest = { showAddMemberDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        isLoading = true
                        DemoDataRepository.addGroupMembers(groupId, selectedMemberUserIds.toList(), groupActionResult(
                            onRefresh = {
                                showAddMemberDialog = false
                                selectedMemberUserIds = emptySet()
                                refreshDetails()
                                android.widget.Toast.makeText(context, "Members added", android.widget.Toast.LENGTH_SHORT).show()
                            },
                            onError = { android.widget.Toast.makeText(context, it, android.widget.Toast.LENGTH_SHORT).show(); isLoading = false })
                        )
                    },
                    enabled = selectedMemberUserIds.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue)
                ) {
                    // The label carries the count, for example "Add 2" for two picked ids, and
                    // reads "Add" while the button is disabled.
                    Text(if (selectedMemberUserIds.isEmpty()) "Add" else "Add ${selectedMemberUserIds.size}")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAddMemberDialog = false }) { Text("Cancel") }
            },
            title = { Text("Add Members", fontWeight = FontWeight.Bold) },
            text = {
                if (availableContacts.isEmpty()) {
                    // Shown when every merged contact is already a member or is the user, or when
                    // both contact lists are empty.
                    Text("No additional registered contacts available to add.", color = SlateTextSecondary)
                } else {
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
                        // Rows are keyed by userId, which distinctBy has made unique, so the lazy
                        // keys cannot collide.
                        items(availableContacts, key = { it.userId }) { contact ->
                            val isChecked = contact.userId in selectedMemberUserIds
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Row taps and checkbox taps toggle the same id: the row flips
                                    // based on isChecked read at composition, and the checkbox
                                    // adds or removes based on the checked value it is given.
                                    selectedMemberUserIds = if (isChecked) selectedMemberUserIds - contact.userId else selectedMemberUserIds + contact.userId
                                }.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(checked = isChecked, onCheckedChange = {
                                    selectedMemberUserIds = if (it) selectedMemberUserIds + contact.userId else selectedMemberUserIds - contact.userId
                                })
                                Spacer(modifier = Modifier.width(8.dp))
                                Column {
                                    Text(contact.username, fontWeight = FontWeight.SemiBold)
                                    val phone = contact.phoneNumber
                                    Text(phone, fontSize = 12.sp, color = Color.Gray)
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    // Member action dialog
    selectedMemberForAction?.let { targetMember ->
        if (showMemberActionDialog) {
            // Decides which role change the first row offers: an admin target is set to "member",
            // anyone else to "admin".
            val targetIsAdmin = targetMember.role == "admin"
            // No confirm button is supplied; the two rows act at once, and only Cancel or a tap
            // outside closes the dialog without an action. After an action the dialog stays up
            // until its onRefresh handler clears both state values.
            AlertDialog(
                onDismissRequest = { showMemberActionDialog = false; selectedMemberForAction = null },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { showMemberActionDialog = false; selectedMemberForAction = null }) { Text("Cancel") }
                },
                title = { Text(targetMember.username, fontWeight = FontWeight.Bold) },
                text = {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Setting isLoading swaps the member list for the spinner until
                                // refreshDetails completes. On error isLoading is cleared, a toast
                                // shows the message, and the dialog stays open.
                                isLoading = true
                                // Both branches share the same handlers; only the role string sent
                                // differs.
                                if (targetIsAdmin) {
                                    DemoDataRepository.updateGroupMemberRole(groupId, targetMember.userId, "member", groupActionResult(
                                        onRefresh = { refreshDetails(); showMemberActionDialog = false; selectedMemberForAction = null },
                                        onError = { android.widget.Toast.makeText(context, it, android.widget.Toast.LENGTH_SHORT).show(); isLoading = false })
                                    )
                                } else {
                                    DemoDataRepository.updateGroupMemberRole(groupId, targetMember.userId, "admin", groupActionResult(
                                        onRefresh = { refreshDetails(); showMemberActionDialog = false; selectedMemberForAction = null },
                                        onError = { android.widget.Toast.makeText(context, it, android.widget.Toast.LENGTH_SHORT).show(); isLoading = false })
                                    )
                                }
                            }.padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(if (targetIsAdmin) Icons.Default.RemoveModerator else Icons.Default.Shield, contentDescription = null, tint = if (targetIsAdmin) SlateTextSecondary else EmeraldPrimary)
                            Spacer(modifier = Modifier.width(14.dp))
                            Text(if (targetIsAdmin) "Dismiss as admin" else "Make group admin", fontWeight = FontWeight.Medium)
                        }
                        HorizontalDivider(color = SlateDivider)
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                isLoading = true
                                // Removal reuses the role-change handlers: onRefresh re-fetches
                                // details and closes the dialog, while onError toasts and clears
                                // loading with the dialog still open.
                                DemoDataRepository.removeGroupMember(groupId, targetMember.userId, groupActionResult(
                                    onRefresh = { refreshDetails(); showMemberActionDialog = false; selectedMemberForAction = null },
                                    onError = { android.widget.Toast.makeText(context, it, android.widget.Toast.LENGTH_SHORT).show(); isLoading = false })
                                )
                            }.padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.PersonRemove, contentDescription = null, tint = Color(0xFFEF4444))
                            Spacer(modifier = Modifier.width(14.dp))
                            Text("Remove ${targetMember.username}", color = Color(0xFFEF4444), fontWeight = FontWeight.Medium)
                        }
                    }
                }
            )
        }
    }

    // Leave group confirmation
    if (showLeaveConfirmDialog) {
        // The title prefers fetched details, then the chat summary, then "Group", and is quoted
        // into the dialog heading.
        val groupTitle = groupDetails?.title ?: currentChat?.title ?: "Group"
        // Leaving does not touch isLoading. The onRefresh handler toasts, hides the dialog and
        // navigates back; onError shows the message and only hides the dialog, so the user stays
        // on this screen.
        AlertDialog(
            onDismissRequest = { showLeaveConfirmDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        DemoDataRepository.leaveGroup(groupId, groupActionResult(
                            onRefresh = {
                                android.widget.Toast.makeText(context, "You left this group", android.widget.Toast.LENGTH_LONG).show()
                                showLeaveConfirmDialog = false
                                onBackClick()
                            },
                            onError = { android.widget.Toast.makeText(context, it, android.widget.Toast.LENGTH_SHORT).show(); showLeaveConfirmDialog = false })
                        )
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
                ) { Text("Exit") }
            },
            dismissButton = { TextButton(onClick = { showLeaveConfirmDialog = false }) { Text("Cancel") } },
            title = { Text("Exit \"$groupTitle\"?", fontWeight = FontWeight.Bold) },
            text = { Text("You will no longer receive messages from this group and won't be able to send messages.") }
        )
    }

    // Delete group confirmation
    if (showDeleteConfirmDialog) {
        val groupTitle = groupDetails?.title ?: currentChat?.title ?: "Group"
        // On the admin path, the onRefresh handler closes the dialog and navigates back, while
        // onError toasts and closes the dialog without leaving the screen.
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        // An admin deletes the group on the server; anyone else only clears this chat.
                        if (isAdmin && !isRemoved) DemoDataRepository.deleteGroup(groupId, groupActionResult(
                            onRefresh = { showDeleteConfirmDialog = false; onBackClick() },
                            onError = { android.widget.Toast.makeText(context, it, android.widget.Toast.LENGTH_SHORT).show(); showDeleteConfirmDialog = false })
                        ) else {
                        // The non-admin path passes no result handlers; it clears the chat's
                        // messages, toasts and leaves the screen in the same click.
                        DemoDataRepository.clearChatMessages(groupId)
                        android.widget.Toast.makeText(context, "Group chat deleted", android.widget.Toast.LENGTH_SHORT).show()
                        showDeleteConfirmDialog = false
                        onBackClick()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmDialog = false }) { Text("Cancel") } },
            title = { Text("Delete \"$groupTitle\"?", fontWeight = FontWeight.Bold) },
            text = { Text("All messages in this chat will be permanently deleted.") }
        )
    }
}
