/*
 * Shows one author's status stories full screen, one after another, over a progress bar that fills
 * with time. Status flows from DemoDataRepository are merged into that author's list, and
 * currentIndex picks the story on screen, while one shared Animatable drives the bar of the
 * current story. One effect moves the index on when the bar is full, another marks a contact's
 * story seen, and produced state loads the story image off the main thread. Press, menu, dialog
 * and reply state combine into holdStory, which stops the fill until all of them are cleared.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.repository.DemoDataRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** How long one story shows before the viewer moves on by itself. */
private const val STORY_DURATION_MS = 5_000

/**
 * The status viewer (route status_viewer/{statusId}): the opened story's author's stories one at a
 * time under a progress bar. A tap on the left goes back, elsewhere forward; holding pauses. A
 * contact's story is marked seen when shown; on my own story the eye button lists its viewers and
 * the menu deletes it.
 */
@Composable
fun StatusViewerScreen(
    statusId: String,
    onClose: () -> Unit
) {
    // The repository object is used directly in place of a view model, and each of its three
    // status flows is collected as Compose state, so any list change recomposes the screen.
    val statusViewModel = DemoDataRepository
    val context = LocalContext.current
    val statuses by statusViewModel.statuses.collectAsState()
    val myStatuses by statusViewModel.myStatuses.collectAsState()
    val mutedStatuses by statusViewModel.mutedStatuses.collectAsState()
    // The stories of the opened status's author, in list order.
    val allStatuses = remember(statuses, myStatuses, mutedStatuses) {
        // Own stories come first, then contacts', then muted ones. If no status has the given id,
        // authorId is null and the filter keeps only statuses whose userId is itself null.
        val everyStatus = myStatuses + statuses + mutedStatuses
        val authorId = everyStatus.firstOrNull { it.id == statusId }?.userId
        everyStatus.filter { it.userId == authorId }
    }

    /**
     * Opens on the status whose id was passed. indexOfFirst gives -1 when none matches, so it
     * falls back to 0. Remembered once, so a later list change won't move it.
     */
    var currentIndex by remember { mutableStateOf(allStatuses.indexOfFirst { it.id == statusId }.takeIf { it >= 0 } ?: 0) }
    // Set only by the press gesture below, for as long as a finger is down.
    var isPaused by remember { mutableStateOf(false) }
    var showViewersSheet by remember { mutableStateOf(false) }
    // Filled by the repository callback when my story's viewer list opens, and read by the viewers
    // dialog.
    var viewersList by remember { mutableStateOf<List<chat.nco.app.data.net.ServerStatusViewer>>(listOf()) }
    var isLoadingViewers by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showReplyInput by remember { mutableStateOf(false) }
    var replyText by remember { mutableStateOf("") }
    var showOptionsMenu by remember { mutableStateOf(false) }

    // This is null when the list is empty or the index is out of range, and the screen then shows
    // the "no longer available" text.
    val story = allStatuses.getOrNull(currentIndex)
    // Ownership is judged by id membership in myStatuses, not by comparing user ids.
    val isMine = story != null && myStatuses.any { it.id == story.id }
    // A single Animatable is reused for every story; the effect below snaps it back to 0 when it
    // advances.
    val progress = remember { Animatable(0f) }
    // This scope is handed to the tap handler, so coroutines it starts live as long as the screen.
    val viewerScope = rememberCoroutineScope()
    // Any open dialog, menu or reply field holds the story where it is.
    val holdStory = isPaused || showViewersSheet || showDeleteConfirm || showReplyInput || showOptionsMenu

    // A contact's story counts as seen once it is on screen.
    LaunchedEffect(story?.id) {
        // Both isMine and isSeen are read when the effect starts, and it runs again only when the
        // story id changes.
        if (story != null && !isMine && !story.isSeen) statusViewModel.markStatusSeen(story.id)
    }
    // The bar fills over STORY_DURATION_MS, then the next story shows, or the viewer closes after
    // the last. A tap that snaps the bar back cancels the running fill, which then starts again.
    LaunchedEffect(currentIndex, holdStory, story?.id) {
        // Returning here leaves the bar at its current value. When the hold clears, the key change
        // restarts the effect and the fill resumes from that value.
        if (story == null || holdStory) return@LaunchedEffect
        while (progress.value < 1f) {
            try {
                // The remaining fraction sets the time left. For example, at 0.4 the tween runs (1
                // − 0.4) × 5000 = 3000 ms, so a resumed story still totals five seconds.
                progress.animateTo(1f, tween(((1f - progress.value) * STORY_DURATION_MS).toInt(), easing = LinearEasing))
            } catch (e: CancellationException) {
                // Animatable cancels a running animateTo when another animation or snap starts on
                // it. In that case the effect is still active, so the loop simply tries again.
                // Only a cancellation of the effect itself, through a key change or leaving the
                // screen, is rethrown.
                if (!isActive) throw e
            }
        }
        // After the last story the bar stays full and onClose is called.
        if (currentIndex < allStatuses.size - 1) {
            currentIndex++
            progress.snapTo(0f)
        } else onClose()
    }

    // The state is keyed on the story id, so each story starts with no bitmap. Text stories never
    // load one, and other types are decoded on the IO dispatcher.
    val bitmap by produceState<android.graphics.Bitmap?>(null, story?.id) {
        value = if (story != null && story.contentType != "text") {
            withContext(Dispatchers.IO) { loadStatusBitmap(context, story) }
        } else null
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(safeParseColor(story?.backgroundColorHex, Color.Black))
            .pointerInput(allStatuses) {
                // onPress runs on every touch, including short taps, so the story pauses during
                // any contact. The long press does nothing beyond that pause. The tap handler gets
                // a getter/setter pair over currentIndex, and pointerInput is keyed on allStatuses
                // so it restarts with the current list.
                detectTapGestures(
                    onLongPress = { },
                    onTap = StoryTapHandler(this, viewerScope, allStatuses, onClose, LocalVarState({ currentIndex }, { currentIndex = it }), progress),
                    onPress = {
                        isPaused = true
                        tryAwaitRelease()
                        isPaused = false
                    }
                )
            }
    ) {
        // This placeholder covers an id that matched nothing or a list that changed under the
        // remembered index.
        if (story == null) {
            Text(
                text = "This status is no longer available",
                color = Color.White,
                modifier = Modifier.align(Alignment.Center)
            )
        } else {
            bitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = story.caption,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // With no bitmap (a text story, or an image still loading) the caption is large, bold
            // and centred. Over an image it is smaller and sits at the bottom. The 96 dp vertical
            // padding keeps it clear of the header and the reply row.
            Text(
                text = story.caption,
                color = Color.White,
                fontSize = if (bitmap == null) 26.sp else 16.sp,
                fontWeight = if (bitmap == null) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(if (bitmap == null) Alignment.Center else Alignment.BottomCenter)
                    .padding(horizontal = 24.dp, vertical = 96.dp)
            )
        }

        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp)) {
            // One bar per story of this author: full before the current one, filling at it.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                allStatuses.forEachIndexed { index, _ ->
                    LinearProgressIndicator(
                        progress = { if (index < currentIndex) 1f else if (index == currentIndex) progress.value else 0f },
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.3f)
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(
                        text = if (isMine) "My status" else story?.userDisplayName.orEmpty(),
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                    Text(text = story?.createdAt.orEmpty(), color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
                }
                // Opening this menu sets showOptionsMenu, which is part of holdStory, so the story
                // waits while the menu is open.
                if (story != null) {
                    Box {
                        IconButton(onClick = { showOptionsMenu = true }) {
                            Icon(Icons.Default.MoreVert, "Status options", tint = Color.White)
                        }
                        DropdownMenu(expanded = showOptionsMenu, onDismissRequest = { showOptionsMenu = false }) {
                            DropdownMenuItem(text = { Text("Share") }, onClick = {
                                showOptionsMenu = false
                                shareStoryToApps(context, buildShareStatusText(context, story))
                            })
                            if (isMine) {
                                DropdownMenuItem(text = { Text("Delete") }, onClick = {
                                    showOptionsMenu = false
                                    showDeleteConfirm = true
                                })
                            } else {
                                // The mute action is built for this story and invoked at once,
                                // then the viewer closes instead of showing more of the muted
                                // author.
                                DropdownMenuItem(text = { Text("Mute ${story.userDisplayName}") }, onClick = {
                                    showOptionsMenu = false
                                    MuteStoryAction(story)()
                                    onClose()
                                })
                            }
                        }
                    }
                }
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, "Close", tint = Color.White)
                }
            }
        }

        if (story != null) {
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // On my own story the views button replaces the reply controls. The dialog opens
                // at once with a spinner, and isLoadingViewers drops only when fetchStatusViewers
                // calls back with the list.
                if (isMine) {
                    // My story: its viewers, fetched from the server each time the list opens.
                    TextButton(onClick = {
                        showViewersSheet = true
                        isLoadingViewers = true
                        statusViewModel.fetchStatusViewers(story.id) { viewers ->
                            viewersList = viewers
                            isLoadingViewers = false
                        }
                    }) {
                        Icon(Icons.Default.Visibility, null, tint = Color.White)
                        Spacer(Modifier.padding(start = 6.dp))
                        // The count comes from the story itself, not from the fetched viewer list.
                        Text("${story.viewCount} views", color = Color.White)
                    }
                } else if (showReplyInput) {
                    // While this field is open, showReplyInput holds the story so typing is not
                    // cut off by auto-advance.
                    OutlinedTextField(
                        value = replyText,
                        onValueChange = { replyText = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Reply to ${story.userDisplayName}") },
                        singleLine = true
                    )
                    // A blank reply sends nothing, but the field is still cleared and closed,
                    // which releases the hold. For example, "  hi " is sent as "hi".
                    IconButton(onClick = {
                        if (replyText.isNotBlank()) {
                            sendStatusReply(story, replyText.trim())
                            Toast.makeText(context, "Reply sent", Toast.LENGTH_SHORT).show()
                        }
                        replyText = ""
                        showReplyInput = false
                    }) {
                        Icon(Icons.Default.Send, "Send reply", tint = Color.White)
                    }
                } else {
                    TextButton(onClick = { showReplyInput = true }) {
                        Text("Reply", color = Color.White)
                    }
                }
            }
        }
    }

    // Dismissing the dialog and pressing Close both hand HideViewersSheet the same getter/setter
    // pair over showViewersSheet.
    if (showViewersSheet) {
        AlertDialog(
            onDismissRequest = HideViewersSheet(LocalVarState({ showViewersSheet }, { showViewersSheet = it })),
            confirmButton = { TextButton(onClick = HideViewersSheet(LocalVarState({ showViewersSheet }, { showViewersSheet = it }))) { Text("Close") } },
            title = { Text("Viewed by ${viewersList.size}") },
            text = {
                if (isLoadingViewers) {
                    // The spinner shows until the repository callback clears isLoadingViewers.
                    CircularProgressIndicator()
                } else if (viewersList.isEmpty()) {
                    Text("No views yet")
                } else {
                    // The 320 dp cap makes a long viewer list scroll inside the dialog. Its rows
                    // come from StatusViewerScreenLazyListContent over a getter/setter pair for
                    // viewersList.
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp), content = StatusViewerScreenLazyListContent(LocalVarState({ viewersList }, { viewersList = it })))
                }
            }
        )
    }

    // The non-null check is needed because the confirm action uses story.id. Cancel and dismiss
    // only clear the flag, which lets the fill go on. Confirming deletes through the repository
    // and closes the viewer.
    if (showDeleteConfirm && story != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("Delete status?") },
            text = { Text("It is removed for everyone who can see it.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    statusViewModel.deleteStatusStory(story.id)
                    onClose()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancel") } }
        )
    }
}
