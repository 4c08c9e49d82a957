/*
 * Renders the status tab: the user's own stories, contacts' stories split into unseen, fully seen
 * and muted groups, and a channels section, plus dialogs to post a story, set status privacy,
 * create a channel and list the user's own updates. Data is read from DemoDataRepository flows
 * collected as Compose state, and each write in this file goes back through that repository, so
 * its next emission recomposes the list. Contact stories pass through a chain of remembered steps:
 * a saved-contact filter, then muted removal, then per-user grouping into (representative story,
 * count) pairs. Local boolean flags decide which dialogs show, and privacy edits stay in a local
 * draft until Done. StatusRowItem draws one grouped row, and safeParseColor turns hex strings into
 * colours with a fallback.
 */
package chat.nco.app.ui.screens.status

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import chat.nco.app.data.models.UserStatusStory
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/**
 * Both callbacks receive a story or channel id: every status row in this file passes its
 * representative story's id. onChannelClick defaults to a no-op, so callers without channel
 * navigation can omit it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatusScreen(
    onStatusClick: (String) -> Unit,
    onChannelClick: (String) -> Unit = {}
) {
    // The context is needed for toasts, for copying picked media, for the camera file in cacheDir
    // and for the FileProvider authority.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Each collectAsState turns a repository flow into state, so any emission recomposes this
    // screen and re-runs the remember blocks keyed on the changed lists.
    val statuses by chat.nco.app.data.repository.DemoDataRepository.statuses.collectAsState()
    val mutedStatuses by chat.nco.app.data.repository.DemoDataRepository.mutedStatuses.collectAsState()
    val myStatuses by chat.nco.app.data.repository.DemoDataRepository.myStatuses.collectAsState()
    val channels by chat.nco.app.data.repository.DemoDataRepository.channels.collectAsState()
    val chats by chat.nco.app.data.repository.DemoDataRepository.chats.collectAsState()
    val matchedContacts by chat.nco.app.data.repository.DemoDataRepository.matchedContacts.collectAsState()
    
    // These three values are the stored privacy settings; the dialog edits copies of them, and
    // they change only through setStatusPrivacy.
    val currentPrivacy by chat.nco.app.data.repository.DemoDataRepository.statusPrivacy.collectAsState()
    val currentExcluded by chat.nco.app.data.repository.DemoDataRepository.statusExcludedIds.collectAsState()
    val currentIncluded by chat.nco.app.data.repository.DemoDataRepository.statusIncludedIds.collectAsState()
    // Null when the user has posted nothing; which story counts as latest depends on the order of
    // myStatuses.
    val latestMyStatus = myStatuses.firstOrNull()

    val currentTheme by chat.nco.app.data.repository.DemoDataRepository.appTheme.collectAsState()
    // Only LIGHT_FOREST selects the light palette; every other theme mode gets the slate colours.
    val isLight = currentTheme == chat.nco.app.data.models.AppThemeMode.LIGHT_FOREST
    val primaryTextColor = if (isLight) chat.nco.app.ui.theme.DarkBlueTitle else chat.nco.app.ui.theme.SlateTextPrimary
    val secondaryTextColor = if (isLight) androidx.compose.ui.graphics.Color(0xFF64748B) else chat.nco.app.ui.theme.SlateTextSecondary
    val dividerColor = if (isLight) androidx.compose.ui.graphics.Color(0xFFDCE4F0) else chat.nco.app.ui.theme.SlateDivider
    // These come from the active Material colour scheme, not from isLight, so they follow whatever
    // theme wraps this screen.
    val surfaceColor = MaterialTheme.colorScheme.surface
    val surfaceVariantColor = MaterialTheme.colorScheme.surfaceVariant
    val backgroundColor = MaterialTheme.colorScheme.background

    // The dialog flags are independent booleans; the code keeps them apart by clearing one before
    // setting another, as the My updates Add button does.
    var showCreateDialog by remember { mutableStateOf(false) }
    var showCreateChannelDialog by remember { mutableStateOf(false) }
    var showPrivacyDialog by remember { mutableStateOf(false) }
    var showStatusMenu by remember { mutableStateOf(false) }
    var showMutedSection by remember { mutableStateOf(false) }
    var showMyUpdatesSheet by remember { mutableStateOf(false) }
    
    // Channel fields keep their text after Cancel or dismiss and are cleared only after a
    // successful create, so reopening the dialog shows the last input.
    var newChannelName by remember { mutableStateOf("") }
    var newChannelHandle by remember { mutableStateOf("") }
    var newChannelDesc by remember { mutableStateOf("") }
    
    // statusMode is either "text" or "photo"; the two FABs set it before opening the dialog, and
    // any value other than "text" shows the media buttons.
    var statusMode by remember { mutableStateOf("text") }
    var newStatusText by remember { mutableStateOf("") }
    
    // The swatch colour applies only to text stories; photo, camera and video stories each use a
    // fixed background passed in their launcher callbacks.
    var selectedColor by remember { mutableStateOf("#059669") }

    // The draft starts from the values seen on first composition; the effect below and the Privacy
    // menu item keep it in step with the stored values.
    var privacyScopeSelection by remember { mutableStateOf(currentPrivacy) }
    var tempExcluded by remember { mutableStateOf(currentExcluded) }
    var tempIncluded by remember { mutableStateOf(currentIncluded) }

    // remember(mutableStateOf(...)) takes the repository values only on first composition, so this
    // effect copies them into the local draft whenever any of the three flows emits. Opening the
    // privacy dialog copies them again, so it opens on the stored scope and lists, not a cancelled
    // draft.
    androidx.compose.runtime.LaunchedEffect(currentPrivacy, currentExcluded, currentIncluded) {
        privacyScopeSelection = currentPrivacy
        tempExcluded = currentExcluded
        tempIncluded = currentIncluded
    }

    // The tab shows the server's statuses and channels as they are when it opens; live events
    // keep them current after that.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        chat.nco.app.data.repository.DemoDataRepository.fetchServerStatuses()
        chat.nco.app.data.repository.DemoDataRepository.fetchServerChannels()
    }

    // Swatch choices for text stories, drawn in this order; selectedColor starts on the first
    // entry so one swatch is always outlined.
    val colors = listOf("#059669", "#DB2777", "#2563EB", "#7C3AED", "#EA580C")

    // Status photo launcher
    val statusPhotoPicker = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri: android.net.Uri? ->
        if (uri != null) {
            // The millisecond timestamp keeps each copied file name distinct; if copyUriToMedia
            // returns null, the story gets a null localMediaPath.
            val picked = chat.nco.app.data.repository.MediaHelper.copyUriToMedia(context, uri, "status_${System.currentTimeMillis()}.jpg")
            // Text typed in the dialog becomes the photo's caption, trimmed; a blank field falls
            // back to the default caption.
            chat.nco.app.data.repository.DemoDataRepository.addStatusStory(
                textContent = if (newStatusText.isNotBlank()) newStatusText.trim() else "Photo Story 📸",
                backgroundColorHex = "#059669",
                mediaType = "image",
                localMediaPath = picked?.path
            )
            // Clearing the text and closing the dialog happen only for a picked image; when the
            // user backs out, GetContent returns null and the dialog stays open with its text.
            newStatusText = ""; showCreateDialog = false
            Toast.makeText(context, "Photo Status Published! ✓", Toast.LENGTH_SHORT).show()
        }
    }

    // TakePicture only reports a Boolean, so the Camera button stores the target file here before
    // launching and this callback reads it back to find the image.
    var pendingStatusCameraFile by remember { mutableStateOf<java.io.File?>(null) }
    val statusCameraPicker = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.TakePicture()
    ) { success: Boolean ->
        val f = pendingStatusCameraFile
        // A story is added only when the camera reports success and the file exists with at least
        // one byte; any other result leaves the dialog open and adds nothing.
        if (success && f != null && f.exists() && f.length() > 0L) {
            chat.nco.app.data.repository.DemoDataRepository.addStatusStory(
                textContent = if (newStatusText.isNotBlank()) newStatusText.trim() else "Captured HD Photo 📸",
                backgroundColorHex = "#047857",
                mediaType = "image",
                localMediaPath = f.absolutePath
            )
            newStatusText = ""; showCreateDialog = false
            Toast.makeText(context, "Captured HD Photo Status Published! ✓", Toast.LENGTH_SHORT).show()
        }
    }

    // Same flow as the photo picker, with an .mp4 name, mediaType "video" and a fixed dark
    // background.
    val statusVideoPicker = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri: android.net.Uri? ->
        if (uri != null) {
            val picked = chat.nco.app.data.repository.MediaHelper.copyUriToMedia(context, uri, "status_${System.currentTimeMillis()}.mp4")
            chat.nco.app.data.repository.DemoDataRepository.addStatusStory(
                textContent = if (newStatusText.isNotBlank()) newStatusText.trim() else "Video Story 🎥",
                backgroundColorHex = "#1E293B",
                mediaType = "video",
                localMediaPath = picked?.path
            )
            newStatusText = ""; showCreateDialog = false
            Toast.makeText(context, "Video Status Published! ✓", Toast.LENGTH_SHORT).show()
        }
    }

    // Filter statuses by matching contacts/chats user IDs
    val savedContactStatuses = remember(statuses, matchedContacts, chats) {
        // matchedContacts and chats are remember keys although the lambda doesn't read them, so a
        // change in either re-runs the isContactSaved check for every story.
        statuses.filter { story ->
            chat.nco.app.data.repository.DemoDataRepository.isContactSaved(story.userId, story.phoneNumber)
        }
    }

    // A user is hidden here if any entry in mutedStatuses carries their userId; the set makes each
    // lookup constant time, so with 3 muted users and 40 stories that is 40 set checks.
    val nonMutedStatuses = remember(mutedStatuses, savedContactStatuses) {
        val mutedUserIds = mutedStatuses.map { it.userId }.toSet()
        savedContactStatuses.filter { !mutedUserIds.contains(it.userId) }
    }

    // Groups by user and keeps users with at least one unseen story, showing the first unseen one.
    // For stories [seen, unseen, unseen] the pair is (second story, 3), and tapping it opens that
    // story's id.
    val groupedRecentStatuses = remember(nonMutedStatuses) {
        nonMutedStatuses.groupBy { it.userId }.values
            .filter { storiesList -> storiesList.any { !it.isSeen } } // Has at least one unseen
            .map { storiesList ->
                val firstUnseen = storiesList.firstOrNull { !it.isSeen } ?: storiesList.first()
                Pair(firstUnseen, storiesList.size)
            }
    }

    // This filter is the exact complement of the recent one: groupBy never yields an empty list,
    // so each user lands in either recent or viewed, never both. The pair uses the user's first
    // story.
    val groupedViewedStatuses = remember(nonMutedStatuses) {
        nonMutedStatuses.groupBy { it.userId }.values
            .filter { storiesList -> storiesList.all { it.isSeen } } // All of them seen
            .map { storiesList ->
                Pair(storiesList.first(), storiesList.size)
            }
    }

    // Muted stories get the same saved-contact filter as the main list, but their seen state is
    // ignored, so one pair per muted user appears regardless of what was viewed.
    val groupedMutedStatuses = remember(mutedStatuses, matchedContacts, chats) {
        mutedStatuses
            .filter { story ->
                chat.nco.app.data.repository.DemoDataRepository.isContactSaved(story.userId, story.phoneNumber)
            }
            .groupBy { it.userId }.values
            .map { storiesList ->
                Pair(storiesList.first(), storiesList.size)
            }
    }

    // The list and the four dialogs share this Scaffold content, so dialogs are composed over the
    // list only while their flags are true.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Status", color = primaryTextColor) },
                actions = {
                    IconButton(onClick = { showStatusMenu = true }) {
                        Icon(Icons.Default.MoreVert, "Options", tint = primaryTextColor)
                    }
                    DropdownMenu(
                        expanded = showStatusMenu,
                        onDismissRequest = { showStatusMenu = false }
                    ) {
                        // Toggling only changes visibility; muted data is still grouped above even
                        // while hidden.
                        DropdownMenuItem(
                            text = { Text(if (showMutedSection) "Hide muted" else "Show muted") },
                            onClick = {
                                showMutedSection = !showMutedSection
                                showStatusMenu = false
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Privacy") },
                            onClick = {
                                privacyScopeSelection = currentPrivacy
                                tempExcluded = currentExcluded
                                tempIncluded = currentIncluded
                                showPrivacyDialog = true
                                showStatusMenu = false
                            }
                        )
                        // Opening the channel dialog keeps any earlier field text, since those
                        // fields are cleared only on create.
                        DropdownMenuItem(
                            text = { Text("New channel") },
                            onClick = {
                                showCreateChannelDialog = true
                                showStatusMenu = false
                            }
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceColor)
            )
        },
        floatingActionButton = {
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The small button opens the dialog in text mode with the colour swatches.
                SmallFloatingActionButton(
                    onClick = {
                        statusMode = "text"
                        showCreateDialog = true
                    },
                    shape = CircleShape,
                    containerColor = surfaceVariantColor,
                    contentColor = primaryTextColor
                ) {
                    Icon(Icons.Default.Edit, "Text status")
                }
                // The main button opens the same dialog in media mode rather than launching a
                // picker, so the user can type a caption before choosing Camera, Photo or Video.
                FloatingActionButton(
                    onClick = {
                        statusMode = "photo"
                        showCreateDialog = true
                    },
                    shape = CircleShape,
                    containerColor = GapporaCommBlue,
                    contentColor = Color.White
                ) {
                    Icon(Icons.Default.PhotoCamera, "Photo status")
                }
            }
        },
        containerColor = backgroundColor
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The create-dialog and My updates flags are passed as read and write lambdas so the
            // item can open either dialog; its return value is then invoked with this item scope.
            item {
                StatusScreenMyStatusItem(
                    latestMyStatus, onStatusClick, dividerColor, LocalVarState({ showCreateDialog }, { showCreateDialog = it }), surfaceVariantColor,
                    primaryTextColor, secondaryTextColor, rememberUpdatedState(myStatuses),
                    LocalVarState({ showMyUpdatesSheet }, { showMyUpdatesSheet = it })
                )(this)
            }
            // Each section header is emitted only when its section has rows, so empty sections
            // leave no title.
            if (groupedRecentStatuses.isNotEmpty()) item { StatusSectionHeader("RECENT UPDATES", secondaryTextColor) }
            // Keys keep item state attached to the right user when the list reorders; LazyColumn
            // requires keys to be unique, which holds here because each user has one pair per
            // section.
            items(groupedRecentStatuses.size, key = { RecentStatusKey(groupedRecentStatuses[it]) }) { index ->
                RecentStatusItemContent(groupedRecentStatuses, primaryTextColor, secondaryTextColor) { onStatusClick(it.id) }(this, index)
            }
            if (groupedViewedStatuses.isNotEmpty()) item { ViewedUpdatesHeader(secondaryTextColor) }
            // The "viewed-" prefix keeps these keys distinct from other sections' keys, which is
            // required because all sections share one LazyColumn.
            items(groupedViewedStatuses.size, key = { "viewed-${groupedViewedStatuses[it].first.userId}" }) { index ->
                ViewedStatusItemContent(groupedViewedStatuses, primaryTextColor, secondaryTextColor) { onStatusClick(it.id) }(this, index)
            }
            if (showMutedSection && groupedMutedStatuses.isNotEmpty()) item { StatusSectionHeader("MUTED UPDATES", secondaryTextColor) }
            // Muted rows are built here with isMuted true, so their menu shows Unmute and calls
            // unmuteContactStatus with the row's userId.
            if (showMutedSection) items(groupedMutedStatuses.size, key = { "muted-${groupedMutedStatuses[it].first.userId}" }) { index ->
                val (story, count) = groupedMutedStatuses[index]
                StatusRowItem(
                    story = story, storyCount = count, isSeen = story.isSeen, isMuted = true,
                    primaryTextColor = primaryTextColor, secondaryTextColor = secondaryTextColor,
                    onStatusClick = { onStatusClick(story.id) },
                    onMuteToggle = { chat.nco.app.data.repository.DemoDataRepository.unmuteContactStatus(story.userId) }
                )
            }
            // Channels are passed as updated state, so the section reads the current list without
            // being handed a new parameter on each emission.
            item {
                ExploreChannelsSection(
                    rememberUpdatedState(channels), onChannelClick, surfaceColor, dividerColor,
                    primaryTextColor, secondaryTextColor, surfaceVariantColor
                )
            }
        }

        // Post only acts in text mode with non-blank text; in media mode or with blank text it
        // does nothing and the dialog stays open, because media stories are published from the
        // launcher callbacks.
        if (showCreateDialog) {
            AlertDialog(
                onDismissRequest = { showCreateDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        if (statusMode == "text" && newStatusText.isNotBlank()) {
                            // The text story uses the chosen swatch colour and no media path.
                            chat.nco.app.data.repository.DemoDataRepository.addStatusStory(
                                textContent = newStatusText.trim(),
                                backgroundColorHex = selectedColor,
                                mediaType = "text",
                                localMediaPath = null
                            )
                            newStatusText = ""; showCreateDialog = false
                            Toast.makeText(context, "Status Published! ✓", Toast.LENGTH_SHORT).show()
                        }
                    }) {
                        Text("Post")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showCreateDialog = false }) {
                        Text("Cancel", color = secondaryTextColor)
                    }
                },
                title = { Text("New Status") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // These buttons only switch statusMode; the typed text is kept across
                        // switches and used as the caption of a later media story.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { statusMode = "text" }) { Text("Text") }
                            TextButton(onClick = { statusMode = "photo" }) { Text("Media") }
                        }
                        OutlinedTextField(
                            value = newStatusText,
                            onValueChange = { newStatusText = it },
                            label = { Text("What's on your mind?") },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // In text mode each swatch is a 32dp circle, and the selected one gets a
                        // 2dp white border; tapping a swatch stores its hex string.
                        if (statusMode == "text") {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                colors.forEach { hex ->
                                    Box(
                                        modifier = Modifier
                                            .size(32.dp)
                                            .clip(CircleShape)
                                            .background(safeParseColor(hex))
                                            .then(
                                                if (hex == selectedColor) Modifier.border(2.dp, Color.White, CircleShape)
                                                else Modifier
                                            )
                                            .clickable { selectedColor = hex }
                                    )
                                }
                            }
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // getUriForFile throws unless a provider is registered under this
                                // authority with a path that covers cacheDir; the file is stored
                                // in state before launch so the callback can check it.
                                TextButton(onClick = {
                                    val file = java.io.File(context.cacheDir, "status_cam_${System.currentTimeMillis()}.jpg")
                                    pendingStatusCameraFile = file
                                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                                    statusCameraPicker.launch(uri)
                                }) { Text("Camera") }
                                // GetContent takes a MIME filter, so these two buttons limit the
                                // picker to images and to videos.
                                TextButton(onClick = { statusPhotoPicker.launch("image/*") }) { Text("Photo") }
                                TextButton(onClick = { statusVideoPicker.launch("video/*") }) { Text("Video") }
                            }
                        }
                    }
                },
                containerColor = surfaceColor
            )
        }

        // contactList is remembered only while the dialog is shown and excludes groups and the
        // entry with id "me".
        if (showPrivacyDialog) {
            val contactList = remember(chats) { chats.filter { !it.isGroup && it.id != "me" } }
            // Done closes the dialog and then saves the whole draft in one setStatusPrivacy call;
            // Cancel only closes, leaving the stored values unchanged.
            AlertDialog(
                onDismissRequest = { showPrivacyDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        showPrivacyDialog = false
                        chat.nco.app.data.repository.DemoDataRepository.setStatusPrivacy(privacyScopeSelection, tempExcluded, tempIncluded)
                        Toast.makeText(context, "Privacy updated", Toast.LENGTH_SHORT).show()
                    }) {
                        Text("Done")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showPrivacyDialog = false }) {
                        Text("Cancel", color = secondaryTextColor)
                    }
                },
                title = { Text("Status privacy") },
                text = {
                    SelectionContent(
                        secondaryTextColor, dividerColor, LocalVarState({ privacyScopeSelection }, { privacyScopeSelection = it }),
                        primaryTextColor, contactList,
                        LocalVarState({ tempExcluded }, { tempExcluded = it }), LocalVarState({ tempIncluded }, { tempIncluded = it })
                    )
                },
                containerColor = surfaceColor
            )
        }

        // Only the name is required; handle and description may be blank, and all three are
        // trimmed before createChannel.
        if (showCreateChannelDialog) {
            AlertDialog(
                onDismissRequest = { showCreateChannelDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        if (newChannelName.isNotBlank()) {
                            chat.nco.app.data.repository.DemoDataRepository.createChannel(newChannelName.trim(), newChannelDesc.trim(), newChannelHandle.trim())
                            newChannelName = ""; newChannelHandle = ""; newChannelDesc = ""
                            showCreateChannelDialog = false
                            Toast.makeText(context, "Channel created", Toast.LENGTH_SHORT).show()
                        }
                    }) {
                        Text("Create")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showCreateChannelDialog = false }) {
                        Text("Cancel", color = secondaryTextColor)
                    }
                },
                title = { Text("New Channel") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = newChannelName,
                            onValueChange = { newChannelName = it },
                            label = { Text("Name") },
                            modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            value = newChannelHandle,
                            onValueChange = { newChannelHandle = it },
                            label = { Text("Handle") },
                            modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            value = newChannelDesc,
                            onValueChange = { newChannelDesc = it },
                            label = { Text("Description", color = secondaryTextColor) },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                },
                containerColor = surfaceColor
            )
        }
        
        // Lists every story in myStatuses, and the title count is the size of that list.
        if (showMyUpdatesSheet) {
            AlertDialog(
                onDismissRequest = { showMyUpdatesSheet = false },
                confirmButton = {
                    TextButton(onClick = { showMyUpdatesSheet = false }) {
                        Text("Close")
                    }
                },
                title = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text("My updates (${myStatuses.size})", color = primaryTextColor)
                        // Add closes this dialog before opening the create dialog, so only one is
                        // shown; statusMode is not reset, so the create dialog opens in the last
                        // mode used.
                        TextButton(onClick = {
                            showMyUpdatesSheet = false
                            showCreateDialog = true
                        }) {
                            Text("Add")
                        }
                    }
                },
                text = {
                    Column {
                        // Each entry gets the sheet flag as read and write lambdas so the entry
                        // can close the sheet.
                        myStatuses.forEach { story ->
                            StatusItemContent(
                                onStatusClick, story, LocalVarState({ showMyUpdatesSheet }, { showMyUpdatesSheet = it }),
                                primaryTextColor, secondaryTextColor, context
                            )
                        }
                    }
                },
                containerColor = surfaceColor
            )
        }
    }
}

/**
 * Draws one grouped user row: a coloured avatar circle with a status ring, the name, an update
 * count when above one, the created and expiry strings, and a menu whose single item calls
 * onMuteToggle. isMuted decides both the ring colour and the menu label, and isSeen only affects
 * the ring.
 */
@Composable
internal fun StatusRowItem(
    story: UserStatusStory,
    storyCount: Int = 1,
    isSeen: Boolean,
    isMuted: Boolean = false,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    onStatusClick: () -> Unit,
    onMuteToggle: () -> Unit
) {
    // Each row keeps its own menu flag, so opening one row's menu does not affect others.
    var showMenu by remember { mutableStateOf(false) }

    // This works the same as safeParseColor: a '#' is prefixed when absent, and null, blank or
    // invalid hex falls back to GapporaCommBlue.
    fun parseColor(hex: String?, fallback: Color = GapporaCommBlue): Color {
        if (hex.isNullOrBlank()) return fallback
        return try {
            // For example "059669" becomes "#059669"; a value such as "#12" makes parseColor
            // throw, and the catch returns the fallback.
            val cleanHex = if (hex.startsWith("#")) hex else "#$hex"
            androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(cleanHex))
        } catch (_: Exception) {
            fallback
        }
    }

    // Muted takes precedence over seen: a muted row uses alpha 0.4 even if seen, a seen unmuted
    // row 0.6, and only rows with unseen stories get the full blue ring.
    val ringColor = when {
        isMuted -> secondaryTextColor.copy(alpha = 0.4f)
        isSeen -> secondaryTextColor.copy(alpha = 0.6f)
        else -> GapporaCommBlue
    }

    // The whole row is clickable; the menu button sits on top, so its taps open the menu rather
    // than the story.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onStatusClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The weight lets the name column take the remaining width while the menu button keeps its
        // size. In the avatar below, the 2.5dp ring is drawn inside the 54dp box, then 3dp of
        // padding leaves a 48dp inner circle filled with the story colour, with a gap between ring
        // and fill.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // Profile ring
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(CircleShape)
                    .border(2.5.dp, ringColor, CircleShape)
                    .padding(3.dp)
                    .clip(CircleShape)
                    .background(parseColor(story.backgroundColorHex)),
                contentAlignment = Alignment.Center
            ) {
                // take(1) gives an empty string for an empty display name, so the circle then
                // shows only its colour.
                val firstLetter = story.userDisplayName.take(1).uppercase()
                Text(firstLetter, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            
            Spacer(modifier = Modifier.width(14.dp))
            
            Column {
                Text(
                    text = story.userDisplayName,
                    color = primaryTextColor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With one story only the times show; with 3 stories the line starts "3
                    // updates · ".
                    if (storyCount > 1) {
                        Text(
                            text = "$storyCount updates · ",
                            color = GapporaCommBlue,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // createdAt and expiresAt are shown as stored strings, with no formatting
                    // here.
                    Text(
                        text = story.createdAt,
                        color = secondaryTextColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(" · ", color = secondaryTextColor)
                    Text(
                        text = story.expiresAt,
                        color = GapporaConnectivityCyan,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        
        // The menu is anchored to this box so it opens next to the button.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { showMenu = true }) {
                Icon(Icons.Default.MoreVert, "Options", tint = secondaryTextColor)
            }
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false }
            ) {
                // The same callback serves both directions; the caller decides whether it mutes or
                // unmutes.
                DropdownMenuItem(
                    text = { Text(if (isMuted) "Unmute" else "Mute") },
                    onClick = {
                        onMuteToggle()
                        showMenu = false
                    }
                )
            }
        }
    }
}

// Safe parsing helper
fun safeParseColor(hex: String?, fallback: Color = GapporaCommBlue): Color {
    // Null or blank input returns the fallback without parsing; otherwise a missing '#' is added,
    // and anything Color.parseColor rejects also returns the fallback, so callers always get a
    // colour.
    if (hex.isNullOrBlank()) return fallback
    return try {
        val cleanHex = if (hex.startsWith("#")) hex else "#$hex"
        androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(cleanHex))
    } catch (_: Exception) {
        fallback
    }
}

// Section title in the status list, styled like ViewedUpdatesHeader.
@Composable
private fun StatusSectionHeader(text: String, secondaryTextColor: Color) {
    // The 16dp start matches the rows' horizontal padding, and the larger top than bottom padding
    // separates the title from the section above.
    Text(
        text = text,
        color = secondaryTextColor,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 0.dp, bottom = 8.dp)
    )
}
