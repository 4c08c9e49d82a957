/*
 * Builds the communities tab from three repository flows: communities, chats and the app theme,
 * each collected as Compose state. Every dialog's visibility and input live in remembered
 * MutableStates declared here. The lazy list content receives those states and can set them, and
 * this function composes the matching AlertDialog on the next recomposition. Create and add-group
 * confirmations pass the same states to CreateCommunityAction and AddGroupAction. The share and
 * add-member pickers open according to which nullable community state is set.
 */
package chat.nco.app.ui.screens.communities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.Community
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * The communities tab: a create card, then every community with its announcements chat and groups.
 * [onCommunityClick] gets a chat id: the announcements chat or a group the user just joined.
 * The create, add-group, share and add-member dialogs live here; the list parts only raise them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunitiesScreen(onCommunityClick: (String) -> Unit) {
    // The context is not used here; it is only handed on to the action objects and item contents.
    val context = LocalContext.current
    // communities is passed into the list content as a State object, so its value is read there;
    // chats is also read by the picker below.
    val communities = DemoDataRepository.communities.collectAsState()
    val chats = DemoDataRepository.chats.collectAsState()
    // Delegating with by reads the theme value here, so a theme change recomposes the whole screen
    // and recomputes every colour below.
    val currentTheme by DemoDataRepository.appTheme.collectAsState()

    // Only LIGHT_FOREST counts as light, as on the other tabs.
    val isLight = currentTheme == AppThemeMode.LIGHT_FOREST
    // Backgrounds come from the Material colour scheme, while the text and divider colours below
    // are chosen by isLight.
    val screenBg = MaterialTheme.colorScheme.background
    val cardBg = MaterialTheme.colorScheme.surface
    val cardVariantBg = MaterialTheme.colorScheme.surfaceVariant
    val primaryTextColor = if (isLight) DarkBlueTitle else SlateTextPrimary
    // The light theme uses fixed hex colours for secondary text and dividers; the dark theme uses
    // the slate constants.
    val secondaryTextColor = if (isLight) Color(0xFF64748B) else SlateTextSecondary
    val dividerColor = if (isLight) Color(0xFFDCE4F0) else SlateDivider

    // All dialog state is held with remember, so it survives recomposition but not a configuration
    // change that recreates the screen, which resets every dialog to closed and clears typed text.
    val showCreateDialog = remember { mutableStateOf(false) }
    val newCommunityName = remember { mutableStateOf("") }
    val newCommunityDesc = remember { mutableStateOf("") }
    val showAddGroupDialog = remember { mutableStateOf(false) }
    val newGroupTitle = remember { mutableStateOf("") }
    // Null means no community is chosen for the add-group dialog; AddGroupAction receives this
    // state along with the title.
    val activeCommunityIdForGroup = remember { mutableStateOf<String?>(null) }
    // These two nullable communities act as open flags: the share or add-member picker shows while
    // either one is non-null.
    val activeCommunityForShare = remember { mutableStateOf<Community?>(null) }
    val activeCommunityForAddMember = remember { mutableStateOf<Community?>(null) }

    // The tab shows the server's communities as they are when it opens; the background sync
    // refreshes them after that.
    LaunchedEffect(Unit) { DemoDataRepository.fetchServerCommunities() }

    // The Scaffold padding is applied to the list, so the first card starts below the top app bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Communities", color = primaryTextColor, fontWeight = FontWeight.Bold) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardBg)
            )
        },
        containerColor = screenBg
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = CommunitiesLazyListContent(
                cardBg, showCreateDialog, primaryTextColor, secondaryTextColor, communities, isLight,
                cardVariantBg, dividerColor, onCommunityClick, chats, activeCommunityForShare,
                activeCommunityForAddMember, activeCommunityIdForGroup, showAddGroupDialog
            )
        )
    }

    // Cancel and outside dismissal receive only the visibility flag, so they leave the typed name
    // and description in their states.
    if (showCreateDialog.value) {
        AlertDialog(
            onDismissRequest = CancelCreateCommunityAction(showCreateDialog),
            title = { Text("New community") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = newCommunityName.value,
                        onValueChange = NewCommunityNameChanged(newCommunityName),
                        label = { Text("Community name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // maxLines = 3 lets the description grow to three lines and scroll beyond
                    // that, unlike the single-line name field above.
                    OutlinedTextField(
                        value = newCommunityDesc.value,
                        onValueChange = NewCommunityDescChanged(newCommunityDesc),
                        label = { Text("Description") },
                        maxLines = 3,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = CreateCommunityAction(context, newCommunityName, newCommunityDesc, showCreateDialog)) { Text("Create") }
            },
            dismissButton = {
                TextButton(onClick = CancelCreateCommunityAction(showCreateDialog)) { Text("Cancel", color = secondaryTextColor) }
            },
            containerColor = cardBg
        )
    }

    if (showAddGroupDialog.value) {
        // Closing resets all three add-group states, so the next opening starts with an empty
        // title and no community; the same lambda serves outside taps and Cancel.
        val closeAddGroup = { showAddGroupDialog.value = false; newGroupTitle.value = ""; activeCommunityIdForGroup.value = null }
        AlertDialog(
            onDismissRequest = closeAddGroup,
            title = { Text("Add group") },
            text = {
                OutlinedTextField(
                    value = newGroupTitle.value,
                    onValueChange = { newGroupTitle.value = it },
                    label = { Text("Group name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                TextButton(onClick = AddGroupAction(context, newGroupTitle, activeCommunityIdForGroup, showAddGroupDialog)) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = closeAddGroup) { Text("Cancel", color = secondaryTextColor) } },
            containerColor = cardBg
        )
    }

    // Share and add-member both send the community's invitation into a chat picked from the list.
    val shareTarget = activeCommunityForShare.value
    val memberTarget = activeCommunityForAddMember.value
    if (shareTarget != null || memberTarget != null) {
        // shareTarget wins if both are set; the !! cannot throw, because the if above only lets
        // through a case with at least one non-null target.
        val community = shareTarget ?: memberTarget!!
        // The invite text is built once per recomposition and shared by every row of the picker.
        val inviteText = communityInviteText(community)
        // Sharing offers every chat that is not a community, groups included, while adding a
        // member offers only chats that are neither groups nor communities.
        val targets = if (shareTarget != null) chats.value.filter { !it.isCommunity } else chats.value.filter { !it.isGroup && !it.isCommunity }
        // close clears both targets, so it ends the picker whichever of the two opened it.
        val close = { activeCommunityForShare.value = null; activeCommunityForAddMember.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (shareTarget != null) "Share ${community.name}" else "Add member to ${community.name}") },
            text = {
                if (targets.isEmpty()) {
                    // An empty target list shows a message instead of an empty picker.
                    Text("No contacts found", color = secondaryTextColor)
                } else {
                    // The 380dp cap keeps a long chat list scrolling inside the dialog instead of
                    // stretching it.
                    LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                        // Rows are addressed by index with no keys, so each row builder gets the
                        // whole target list plus an index.
                        items(targets.size) { index ->
                            if (shareTarget != null) {
                                // The share row is an object built for each item and run through
                                // invoke(index) inside with; it gets activeCommunityForShare, the
                                // state that keeps this picker open.
                                with(CommunitiesItemContent(targets, dividerColor, inviteText, context, activeCommunityForShare, primaryTextColor, secondaryTextColor)) {
                                    invoke(index)
                                }
                            } else {
                                // The add-member row is a plain composable call and gets
                                // activeCommunityForAddMember instead.
                                CommunityItemContent(targets, index, dividerColor, inviteText, context, activeCommunityForAddMember, primaryTextColor, secondaryTextColor)
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Close", color = secondaryTextColor) } },
            containerColor = cardBg
        )
    }
}
