/*
 * Builds the screen for one conversation from repository flows. It collects the chats, messages,
 * locked ids, local peers and wallpaper settings, then derives the current chat, a message list
 * with duplicate ids removed, and whether a nearby peer is reachable. All screen-local UI state
 * lives in remembered MutableStates that are handed to helper composables and action objects,
 * which read and write them. Effects mark the chat read, fetch conversations when this chat is
 * unknown, follow the newest message, tick the recording counter, guard locked chats and release
 * the audio player. Activity-result launchers turn picks into repository sends, and the dialogs
 * after the Scaffold show while their flag or message state is set.
 */
package chat.nco.app.ui.screens.chats

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.ChatWallpaperType
import chat.nco.app.data.models.MessageType
import chat.nco.app.data.models.QuotedMessage
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.net.LocalNetworkTransport
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.repository.MediaHelper
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.ui.components.EmojiAndStickerDrawer
import chat.nco.app.ui.components.HelpAndGuideDialog
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateTextSecondary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * One conversation (route chat_detail/{chatId}): the contact row and actions (calls, in-chat
 * search, the chat menu), the messages on the chat wallpaper, the composer with reply preview,
 * emoji/sticker/GIF drawer, attachments, voice notes and location, and the message action sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatDetailScreen(
    conversationId: String,
    onBack: () -> Unit,
    onContactProfileClick: (String) -> Unit,
    onVoiceCallClick: (String) -> Unit,
    onVideoCallClick: (String) -> Unit,
    onNavigateToGroup: (String) -> Unit,
    onNavigateToChannel: (String) -> Unit,
) {
    val context = LocalContext.current
    // Stays null when the context is not an Activity; screen security for locked chats is then
    // skipped.
    val activity = context as? Activity
    // Kept as a State instead of a delegated value because ChatDetailContactRow receives the State
    // itself.
    val appTheme = DemoDataRepository.appTheme.collectAsState()
    val isLight = appTheme.value == AppThemeMode.LIGHT_FOREST
    val chats by DemoDataRepository.chats.collectAsState()
    val allMessages by DemoDataRepository.messages.collectAsState()
    val lockedChatIds by DemoDataRepository.lockedChatIds.collectAsState()
    val localPeers by LocalNetworkTransport.localPeers.collectAsState()
    val wallpaper by DemoDataRepository.chatWallpaper.collectAsState()
    val customWallpaperUri by DemoDataRepository.customWallpaperUri.collectAsState()

    // Null while the chat is not yet in the local list, so later checks use ?. and == true to keep
    // the screen drawable until the fetch below fills it in.
    val chatInfo = chats.firstOrNull { it.id == conversationId }
    val messageList = allMessages[conversationId].orEmpty()
    // LazyColumn keys below must be unique, so only the first message of each id is kept: ids [a,
    // b, a] become [a, b]. This is recomputed only when a new list instance arrives.
    val distinctMsgs = remember(messageList) { messageList.distinctBy { it.id } }
    val isThisChatLocked = lockedChatIds.contains(conversationId)
    // Only for one-to-one chats, and only when any peer is present at all; the peer is looked up
    // by peerUserId (falling back to the conversation id) and then by phone number.
    val isLocalPeerConnected = chatInfo != null && !chatInfo.isGroup && localPeers.isNotEmpty() &&
        (LocalNetworkTransport.findPeerByUserId(chatInfo.peerUserId ?: conversationId) != null ||
            chatInfo.phoneNumber?.let { LocalNetworkTransport.findPeerByPhone(it) } != null)

    // These states survive recomposition but not recreation of the activity, because they use
    // remember rather than rememberSaveable.
    val inputText = remember { mutableStateOf("") }
    val activeReplyTo = remember { mutableStateOf<QuotedMessage?>(null) }
    val showEmojiPicker = remember { mutableStateOf(false) }
    val showAttachmentSheet = remember { mutableStateOf(false) }
    val isRecordingVoice = remember { mutableStateOf(false) }
    val recordDurationSec = remember { mutableIntStateOf(0) }
    val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val activeRecordingFile = remember { mutableStateOf<File?>(null) }
    val showChatMenu = remember { mutableStateOf(false) }
    val showWallpaperDialog = remember { mutableStateOf(false) }
    val showHelpGuideDialog = remember { mutableStateOf(false) }
    val showClearChatDialog = remember { mutableStateOf(false) }
    val showDeleteGroupDialog = remember { mutableStateOf(false) }
    val showLocationDialog = remember { mutableStateOf(false) }
    val showInChatSearch = remember { mutableStateOf(false) }
    val inChatSearchQuery = remember { mutableStateOf("") }
    // The filter is kept as a string, starting at "ALL"; the search and menu helpers that receive
    // it set other values.
    val inChatSearchFilter = remember { mutableStateOf("ALL") }
    // Position within the current search matches, handed to ChatSearchContent, which scrolls the
    // list to it.
    val currentSearchMatchIndex = remember { mutableStateOf(0) }
    // Each of these three opens its sheet or dialog at the end of this screen while non-null;
    // setting it back to null closes it.
    val selectedMessageForAction = remember { mutableStateOf<ChatMessage?>(null) }
    val forwardingMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val editingMessage = remember { mutableStateOf<ChatMessage?>(null) }
    // Holds the location action to run once the permission result arrives; the permission launcher
    // below consumes and clears it.
    val pendingLocationAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val chatListState = rememberLazyListState()
    val chatScope = rememberCoroutineScope()
    // The wrapper is rebuilt on every recomposition, but its states are remembered, so playback
    // position and speed persist. Every MessageBubble gets the same instance, so all bubbles share
    // one player slot.
    val playback = AudioPlayback(
        playingAudioId = remember { mutableStateOf<String?>(null) },
        activeMediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) },
        audioPlaybackProgress = remember { mutableFloatStateOf(0f) },
        audioPlaybackSec = remember { mutableIntStateOf(0) },
        audioSpeed = remember { mutableStateOf("1x") },
        coroutineScope = chatScope
    )

    // Opening the chat reads it; a chat not known locally yet (just created or joined) is fetched.
    LaunchedEffect(conversationId, messageList.size) { DemoDataRepository.markConversationRead(conversationId) }
    // Keyed only by the chat id, so it runs once per chat and sees chatInfo as it was at first
    // composition.
    LaunchedEffect(conversationId) { if (chatInfo == null) DemoDataRepository.fetchServerConversations() }
    // Runs when the count changes: with 20 messages it jumps to index 19. It stays still while
    // search is open, so the search position is not lost.
    LaunchedEffect(distinctMsgs.size) {
        if (distinctMsgs.isNotEmpty() && !showInChatSearch.value) chatListState.scrollToItem(distinctMsgs.size - 1)
    }
    // The recording bar's counter.
    LaunchedEffect(isRecordingVoice.value) {
        // The loop reads the state again each second. When recording stops, the key change cancels
        // this run; the counter is not reset here.
        while (isRecordingVoice.value) {
            delay(1000)
            recordDurationSec.intValue++
        }
    }
    // A locked chat is kept out of screenshots and the recents preview while it shows.
    DisposableEffect(isThisChatLocked) {
        // The key is the lock flag, so if it changes the previous dispose handler runs before this
        // block does. LockScreenSecurityDisposable supplies the dispose handler for the locked
        // case.
        if (isThisChatLocked && activity != null) {
            LockedChatsManager.setScreenSecurity(activity, true)
            LockScreenSecurityDisposable(isThisChatLocked, activity)
        } else {
            onDispose { }
        }
    }
    // A locked chat opened from the unlocked folder closes when the folder locks again (the app
    // went to the background), as the folder itself does.
    val lifecycleOwner = LocalLifecycleOwner.current
    // It subscribes only if the folder was unlocked when the chat opened. repeatOnLifecycle
    // collects only while RESUMED, so a lock that happens in the background takes effect after the
    // screen resumes.
    LaunchedEffect(Unit) {
        if (LockedChatsManager.isFolderUnlocked.value) lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            LockedChatsManager.isFolderUnlocked.collect { unlocked ->
                if (!unlocked && DemoDataRepository.isChatLocked(conversationId)) onBack()
            }
        }
    }
    // Without this release, a voice note that is playing would keep its MediaPlayer after the
    // screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            playback.activeMediaPlayer.value?.release()
            playback.activeMediaPlayer.value = null
        }
    }
    // Back closes the emoji drawer first, then the search bar. With neither open, the handler is
    // disabled and back navigates as usual.
    BackHandler(enabled = showInChatSearch.value || showEmojiPicker.value) {
        if (showEmojiPicker.value) showEmojiPicker.value = false
        else ClearInChatSearch(showInChatSearch, inChatSearchQuery, inChatSearchFilter)()
    }

    // Attachments: each picked file is copied into the app's media folder and sent.
    fun sendPicked(uri: Uri?, type: MessageType, fallbackName: String) {
        // A null uri means the picker was cancelled.
        if (uri == null) return
        // A null result means the copy failed; the user gets a toast and nothing is sent.
        val picked = MediaHelper.copyUriToMedia(context, uri, fallbackName)
        if (picked == null) {
            Toast.makeText(context, "File could not be read", Toast.LENGTH_SHORT).show()
            return
        }
        // Images show the caption "Photo 📷" and every other type shows the file name. The pending
        // reply is attached and then cleared, so it applies to one message only.
        DemoDataRepository.sendMessage(
            conversationId = conversationId,
            text = if (type == MessageType.IMAGE) "Photo 📷" else picked.name,
            messageType = type,
            mediaUrl = picked.path,
            mediaName = picked.name,
            mediaMime = picked.mime,
            replyTo = activeReplyTo.value
        )
        activeReplyTo.value = null
    }
    // Fallback names are time-stamped per pick; the document name has no extension.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { sendPicked(it, MessageType.IMAGE, "photo_${System.currentTimeMillis()}.jpg") }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { sendPicked(it, MessageType.VIDEO, "video_${System.currentTimeMillis()}.mp4") }
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { sendPicked(it, MessageType.DOCUMENT, "document_${System.currentTimeMillis()}") }
    val pendingCameraFile = remember { mutableStateOf<File?>(null) }
    // TakePicture writes into the file given at launch, which pendingCameraFile remembers. The
    // slot is cleared before the checks, so a later result cannot reuse it.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val f = pendingCameraFile.value
        pendingCameraFile.value = null
        // Sent only when the camera reports success and the file exists with content; a cancelled
        // shot leaves an empty or missing file.
        if (success && f != null && f.exists() && f.length() > 0L) {
            DemoDataRepository.sendMessage(
                conversationId = conversationId, text = "Photo 📷", messageType = MessageType.IMAGE,
                mediaUrl = f.absolutePath, mediaName = f.name, mediaMime = "image/jpeg", replyTo = activeReplyTo.value
            )
            activeReplyTo.value = null
        }
    }
    // Two queries: the picked contact's id and display name, then that contact's phone numbers, of
    // which only the first row is used.
    val contactPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickContact()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        var name: String? = null
        var phone: String? = null
        // Any exception here keeps whatever name or phone was read before it.
        try {
            context.contentResolver.query(uri, arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val id = c.getString(0)
                    name = c.getString(1)
                    context.contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                        "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?", arrayOf(id), null
                    )?.use { p -> if (p.moveToFirst()) phone = p.getString(0) }
                }
            }
        } catch (_: Exception) {}
        // A contact is sent if either field was read; the message text falls back to the phone
        // number when the name is null.
        if (name.isNullOrBlank() && phone.isNullOrBlank()) {
            Toast.makeText(context, "Contact could not be read", Toast.LENGTH_SHORT).show()
        } else {
            DemoDataRepository.sendMessage(
                conversationId = conversationId, text = "Contact: ${name ?: phone}", messageType = MessageType.CONTACT,
                contactName = name, contactPhone = phone, replyTo = activeReplyTo.value
            )
            activeReplyTo.value = null
        }
    }
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val action = pendingLocationAction.value
        pendingLocationAction.value = null
        // Any single grant, such as coarse location alone, is enough to run the action, which was
        // taken out of the slot beforehand.
        if (result.values.any { it }) action?.invoke()
        else Toast.makeText(context, "Location permission is needed", Toast.LENGTH_SHORT).show()
    }
    // The chosen image is copied into app media before becoming the wallpaper; a failed copy
    // changes nothing.
    val wallpaperPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            MediaHelper.copyUriToMedia(context, uri, "wallpaper_${System.currentTimeMillis()}.jpg")?.let {
                DemoDataRepository.setChatWallpaper(ChatWallpaperType.CUSTOM_GALLERY, it.path)
            }
        }
    }

    // parseColor throws on malformed hex, in which case the theme background is used.
    val wallpaperColor = try { Color(android.graphics.Color.parseColor(wallpaper.previewColorHex)) } catch (e: Exception) { MaterialTheme.colorScheme.background }
    // Reloads when the wallpaper type or custom uri changes. The image is decoded off the main
    // thread within 1080×1920, and is null for every non-custom type, so only the color shows.
    val wallpaperBitmap = produceState<Bitmap?>(null, wallpaper, customWallpaperUri) {
        value = if (wallpaper == ChatWallpaperType.CUSTOM_GALLERY) withContext(Dispatchers.IO) { MediaHelper.loadThumbnail(context, customWallpaperUri, 1080, 1920) } else null
    }
    // Remembered per message list, so the date calculation always reads the current list and the
    // current scroll position.
    val currentVisibleDate = remember(distinctMsgs) { derivedStateOf(CurrentVisibleDate(chatListState, distinctMsgs)) }
    // No keys are needed because the calculation reads only the list state, which derivedStateOf
    // tracks.
    val showJumpToLatest by remember { derivedStateOf(ShowJumpToLatest(chatListState)) }

    Scaffold(
        modifier = Modifier.imePadding(),
        topBar = {
            TopAppBar(
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                title = { ChatDetailContactRow(onContactProfileClick, conversationId, chatInfo, appTheme, isLocalPeerConnected)() },
                actions = {
                    if (chatInfo?.isOfficial != true) {
                        // Hidden only for official chats; while chatInfo is null the buttons still
                        // show, since null != true.
                        IconButton(onClick = VideoCallButtonClick(onVideoCallClick, chatInfo)) { Icon(Icons.Default.Videocam, "Video call") }
                        IconButton(onClick = VoiceCallButtonClick(onVoiceCallClick, chatInfo)) { Icon(Icons.Default.Phone, "Voice call") }
                    }
                    IconButton(onClick = ChatSearchOpen(showInChatSearch, inChatSearchQuery, inChatSearchFilter)) {
                        // The same button opens and closes search, and its icon follows the open
                        // state.
                        Icon(if (showInChatSearch.value) Icons.Default.Close else Icons.Default.Search, "Search in chat")
                    }
                    Box {
                        // Opening only sets the flag; chatDetailMenuContent draws the entries and
                        // receives the dialog flags it can raise.
                        IconButton(onClick = ChatMenuOpen(showChatMenu)) { Icon(Icons.Default.MoreVert, "Options") }
                        DropdownMenu(
                            expanded = showChatMenu.value,
                            onDismissRequest = ChatMenuDismiss(showChatMenu),
                            content = chatDetailMenuContent(
                                conversationId, showChatMenu, showWallpaperDialog, showHelpGuideDialog, showClearChatDialog,
                                showDeleteGroupDialog, showInChatSearch, inChatSearchFilter, chatInfo, isThisChatLocked,
                                onContactProfileClick, context, onBack
                            )
                        )
                    }
                }
            )
        },
        bottomBar = {
            Column(modifier = Modifier.background(MaterialTheme.colorScheme.surface)) {
                // The quote preview appears while a reply is pending; its close button clears it.
                activeReplyTo.value?.let { quote ->
                    Row(modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Replying to ${quote.senderName}", color = GapporaConnectivityCyan, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                            Text(quote.text, color = SlateTextSecondary, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                        }
                        IconButton(onClick = ClearReplyTo(activeReplyTo)) { Icon(Icons.Default.Close, "Cancel reply") }
                    }
                }
                // The composer receives the reply, input and recording states, so sending from it
                // can use and clear the same pending quote.
                ChatDetailBottomBar(
                    chatInfo, isRecordingVoice, recordDurationSec, context, mediaRecorder, activeRecordingFile,
                    conversationId, activeReplyTo, showEmojiPicker, inputText, showAttachmentSheet
                )
                // The drawer's emoji insert goes into the composer text, while stickers and GIFs
                // are sent at once and close the drawer.
                if (showEmojiPicker.value) {
                    EmojiAndStickerDrawer(
                        onEmojiSelected = EmojiInsertAction(inputText),
                        onStickerSelected = SendStickerAction(conversationId, activeReplyTo, showEmojiPicker),
                        onGifSelected = SendGifAction(conversationId, activeReplyTo, showEmojiPicker)
                    )
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(wallpaperColor)) {
            // The bitmap is drawn over the wallpaper color and cropped to fill the area.
            wallpaperBitmap.value?.let {
                Image(it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
            Column(modifier = Modifier.fillMaxSize()) {
                AnimatedVisibility(visible = showInChatSearch.value) {
                    ChatSearchContent(
                        messageList, inChatSearchQuery, inChatSearchFilter, currentSearchMatchIndex, chatScope, chatListState, showInChatSearch
                    )(this)
                }
                // Read once here so that every bubble tests against the same query. A match is a
                // case-insensitive substring of the text, and only while search is open with a
                // non-blank query.
                val query = inChatSearchQuery.value
                LazyColumn(state = chatListState, modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Keys by id, which is why the list without duplicates is used.
                    items(distinctMsgs, key = { it.id }) { msg ->
                        MessageBubble(
                            msg = msg,
                            conversationId = conversationId,
                            showSenderName = chatInfo?.isGroup == true,
                            isLight = isLight,
                            isSearchMatch = showInChatSearch.value && query.isNotBlank() && msg.text.contains(query, ignoreCase = true),
                            context = context,
                            selectedMessageForAction = selectedMessageForAction,
                            playback = playback,
                            onNavigateToGroup = onNavigateToGroup,
                            onNavigateToChannel = onNavigateToChannel
                        )
                    }
                }
            }
            // The date badge shows only while the user is scrolling.
            AnimatedVisibility(visible = chatListState.isScrollInProgress && distinctMsgs.isNotEmpty(), modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp)) {
                CurrentDateBadge(this, currentVisibleDate)
            }
            AnimatedVisibility(visible = showJumpToLatest, modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)) {
                JumpToLatestFab(this, chatListState, chatScope, messageList)
            }
        }
    }

    // Drawn after the Scaffold so the sheet and dialogs sit above the screen content.
    selectedMessageForAction.value?.let { msg ->
        MessageActionSheet(msg, conversationId, context, selectedMessageForAction, activeReplyTo, forwardingMessage, editingMessage)
    }
    forwardingMessage.value?.let { ForwardMessageDialog(it, conversationId, forwardingMessage) }
    editingMessage.value?.let { EditMessageDialog(it, conversationId, editingMessage) }
    // For the camera, the file is created in the media folder first and passed as a FileProvider
    // uri under the package's "fileprovider" authority, so the camera app can write to it.
    if (showAttachmentSheet.value) {
        AttachmentSheet(
            showAttachmentSheet = showAttachmentSheet,
            onPhoto = { photoPicker.launch("image/*") },
            onCamera = {
                val file = File(MediaHelper.mediaDir(context), "IMG_${System.currentTimeMillis()}.jpg")
                pendingCameraFile.value = file
                cameraLauncher.launch(androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
            },
            onVideo = { videoPicker.launch("video/*") },
            onDocument = { documentPicker.launch("*/*") },
            onLocation = { showLocationDialog.value = true },
            onContact = { contactPicker.launch(null) }
        )
    }
    if (showLocationDialog.value) {
        AlertDialog(
            onDismissRequest = HideLocationDialogAction(showLocationDialog),
            title = { Text("Share location") },
            text = {
                Column {
                    // This first row goes through RequestLocationAction, which gets the launcher
                    // and pending slot for the permission prompt.
                    Text("📍 Send current location", modifier = Modifier.fillMaxWidth().clickable(
                        onClick = RequestLocationAction(showLocationDialog, conversationId, context, locationPermissionLauncher, pendingLocationAction)
                    ).padding(vertical = 12.dp))
                    // Each pair is a duration in minutes with its label: 15, 60 and 480 minutes go
                    // to startLiveLocation.
                    listOf(15 to "15 minutes", 60 to "1 hour", 480 to "8 hours").forEach { (minutes, label) ->
                        Text("🛰️ Share live location for $label", modifier = Modifier.fillMaxWidth().clickable {
                            showLocationDialog.value = false
                            // The start is passed as a lambda, so it can wait in the pending slot
                            // if a permission prompt is needed first.
                            withLocationPermission(context, locationPermissionLauncher, pendingLocationAction) {
                                DemoDataRepository.startLiveLocation(conversationId, minutes)
                            }
                        }.padding(vertical = 12.dp))
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = HideLocationDialogAction(showLocationDialog)) { Text("Cancel") } }
        )
    }
    if (showWallpaperDialog.value) {
        AlertDialog(
            onDismissRequest = CloseWallpaperDialogAction(showWallpaperDialog),
            title = { Text("Chat wallpaper") },
            text = {
                Column {
                    // Lists every wallpaper type, with a check mark on the current one.
                    ChatWallpaperType.entries.forEach { type ->
                        Text(
                            text = (if (type == wallpaper) "✓ " else "") + type.title,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The custom type only opens the gallery; the setting changes when
                                // the picked image has been copied.
                                if (type == ChatWallpaperType.CUSTOM_GALLERY) wallpaperPicker.launch("image/*")
                                else DemoDataRepository.setChatWallpaper(type)
                                showWallpaperDialog.value = false
                            }.padding(vertical = 12.dp)
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = CloseWallpaperDialogAction(showWallpaperDialog)) { Text("Close") } },
            containerColor = SlateSurface
        )
    }
    // Confirming clears this chat's messages and closes the dialog.
    if (showClearChatDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearChatDialog.value = false },
            title = { Text("Clear chat history?") },
            text = { Text("All messages of this chat are removed from this phone.") },
            confirmButton = {
                TextButton(onClick = {
                    DemoDataRepository.clearChatMessages(conversationId)
                    showClearChatDialog.value = false
                }) { Text("Clear", color = Color(0xFFE53935)) }
            },
            dismissButton = { TextButton(onClick = { showClearChatDialog.value = false }) { Text("Cancel") } }
        )
    }
    // The dialog closes before the result arrives. The callback is moved to the main thread before
    // it navigates back on success or shows a toast on failure.
    if (showDeleteGroupDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteGroupDialog.value = false },
            title = { Text("Delete group?") },
            text = { Text("The group is deleted for all members.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteGroupDialog.value = false
                    DemoDataRepository.deleteGroup(conversationId) { ok ->
                        GapporaLiveClient.runOnMain {
                            if (ok) onBack() else Toast.makeText(context, "Group could not be deleted", Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("Delete", color = Color(0xFFE53935)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteGroupDialog.value = false }) { Text("Cancel") } }
        )
    }
    // The help guide dialog closes itself by clearing this flag.
    if (showHelpGuideDialog.value) {
        HelpAndGuideDialog(onDismissRequest = { showHelpGuideDialog.value = false })
    }
}
