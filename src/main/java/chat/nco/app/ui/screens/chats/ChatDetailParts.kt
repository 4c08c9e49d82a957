/*
 * Holds helpers of the chat detail screen that work on state the screen owns and passes in.
 * ChatSearchResults draws the in-chat search bar, moves currentSearchMatchIndex within
 * matchedIndices and scrolls chatListState. withLocationPermission defers an action until the
 * permission launcher reports back. playAudioNote drives a single shared MediaPlayer and a polling
 * coroutine that feeds progress state. GroupInviteJoinCallback and findInviteLink handle invite
 * links found in message text.
 */
package chat.nco.app.ui.screens.chats

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.repository.MediaHelper
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The in-chat search bar: query field, "n/m" counter, previous/next match, close, and the filter
 * chips (ALL, MEDIA, DOCS, LINKS, STARRED). A new match list jumps to its current match.
 */
@Composable
internal fun ChatSearchResults(
    matchedIndices: List<Int>,
    inChatSearchQuery: MutableState<String>,
    currentSearchMatchIndex: MutableState<Int>,
    chatScope: CoroutineScope,
    chatListState: LazyListState,
    inChatSearchFilter: MutableState<String>,
    showInChatSearch: MutableState<Boolean>
) {
    // Keyed on the match list, so it reruns whenever a new list arrives and does nothing while
    // that list is empty.
    LaunchedEffect(matchedIndices) {
        if (matchedIndices.isNotEmpty()) {
            // Clamps the index into the new list: with 3 matches a stale index of 5 becomes 2, so
            // the counter shows 3/3.
            currentSearchMatchIndex.value = currentSearchMatchIndex.value.coerceIn(0, matchedIndices.size - 1)
            scrollToCurrentMatch(chatListState, matchedIndices, currentSearchMatchIndex)
        }
    }
    Column(modifier = Modifier.padding(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextField(
                value = inChatSearchQuery.value,
                onValueChange = InChatSearchQueryChange(currentSearchMatchIndex, inChatSearchQuery),
                placeholder = { Text("Search messages...") },
                singleLine = true,
                modifier = Modifier.weight(1f),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent
                )
            )
            // Shows a 1-based position: index 0 of 4 matches reads 1/4, and an empty list reads
            // 0/0 whatever the index holds.
            Text(
                text = if (matchedIndices.isEmpty()) "0/0" else "${currentSearchMatchIndex.value + 1}/${matchedIndices.size}",
                color = SlateTextSecondary,
                style = MaterialTheme.typography.labelSmall
            )
            IconButton(onClick = PreviousMatchClick(matchedIndices, chatListState, chatScope, currentSearchMatchIndex)) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Previous match")
            }
            IconButton(onClick = NextMatchClick(matchedIndices, chatListState, chatScope, currentSearchMatchIndex)) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Next match")
            }
            IconButton(onClick = ClearInChatSearch(showInChatSearch, inChatSearchQuery, inChatSearchFilter)) {
                Icon(Icons.Default.Close, contentDescription = "Close search")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The first value of each pair is the filter id stored in inChatSearchFilter; the
            // second is the chip text.
            listOf("ALL" to "All", "MEDIA" to "📷 Media", "DOCS" to "📄 Docs", "LINKS" to "🔗 Links", "STARRED" to "⭐ Starred").forEach { (fid, flabel) ->
                val isSelected = inChatSearchFilter.value == fid
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) GapporaConnectivityCyan else Color.Transparent)
                        .clickable(onClick = ApplyChatSearchFilterAction(fid, inChatSearchFilter, currentSearchMatchIndex))
                ) {
                    FilterLabelContent(isSelected, flabel)()
                }
            }
        }
    }
}

/**
 * Runs action at once when location permission is held; otherwise keeps it in
 * pendingLocationAction and asks for the permission (the launcher's result runs it on a grant).
 */
internal fun withLocationPermission(
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingLocationAction: MutableState<(() -> Unit)?>,
    action: () -> Unit
) {
    // Either fine or coarse location counts as granted.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        action()
    } else {
        // Stored before launching so that the launcher's result callback can find and run the
        // action.
        pendingLocationAction.value = action
        locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}

/**
 * Plays one voice note, or stops it when it is the one playing. Only one note plays at a time;
 * progress and seconds are updated while it plays and reset when it ends.
 */
internal fun playAudioNote(
    context: Context,
    playingAudioId: MutableState<String?>,
    activeMediaPlayer: MutableState<MediaPlayer?>,
    audioPlaybackProgress: MutableFloatState,
    audioPlaybackSec: MutableIntState,
    coroutineScope: CoroutineScope,
    msgId: String,
    voiceDurationSec: Int,
    mediaUrl: String?
) {
    // Read before the state is cleared below, since clearing sets playingAudioId to null.
    val wasPlaying = playingAudioId.value == msgId
    // stop can throw when the player is not in a started or prepared state; the catch lets release
    // still run.
    activeMediaPlayer.value?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
    activeMediaPlayer.value = null
    playingAudioId.value = null
    audioPlaybackProgress.floatValue = 0f
    audioPlaybackSec.intValue = 0
    // A tap on the note that was playing ends here with everything stopped, so the same button
    // acts as stop.
    if (wasPlaying) return
    // The file is cached as voice_<msgId>.m4a; a null file means it could not be made local, and
    // only a toast follows.
    MediaHelper.ensureLocalFile(context, mediaUrl, "voice_$msgId.m4a") { file ->
        if (file == null) {
            Toast.makeText(context, "Voice note not available", Toast.LENGTH_SHORT).show()
            return@ensureLocalFile
        }
        val player = MediaPlayer()
        try {
            player.setDataSource(file.absolutePath)
            // prepare blocks until the file is ready; any failure here or in setDataSource goes to
            // the catch.
            player.prepare()
            player.setOnCompletionListener {
                it.release()
                // The identity check keeps a finishing player from clearing state that now belongs
                // to another note's player.
                if (activeMediaPlayer.value === it) {
                    activeMediaPlayer.value = null
                    playingAudioId.value = null
                    audioPlaybackProgress.floatValue = 0f
                    audioPlaybackSec.intValue = 0
                }
            }
            player.start()
            activeMediaPlayer.value = player
            // State is set only after start succeeds, so a failed start leaves the state as it was
            // cleared above.
            playingAudioId.value = msgId
            coroutineScope.launch {
                // The loop ends once another note replaces this player, the note is stopped, or
                // the scope is cancelled.
                while (isActive && activeMediaPlayer.value === player && playingAudioId.value == msgId) {
                    // A duration that is not positive is unusable, so the message's stored length
                    // is used instead. Example: a 12 s note at 3000 ms gives 3 seconds and
                    // progress 0.25.
                    val durationMs = player.duration.takeIf { it > 0 } ?: (voiceDurationSec * 1000)
                    val positionMs = player.currentPosition
                    audioPlaybackSec.intValue = positionMs / 1000
                    audioPlaybackProgress.floatValue = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                    delay(200)
                }
            }
        } catch (e: Exception) {
            // The failing player is released and nothing is marked as playing.
            player.release()
            Toast.makeText(context, "Voice note cannot be played", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Result of joining a group from an invite bubble: on success the group opens. */
internal class GroupInviteJoinCallback(
    private val context: Context,
    private val onNavigateToGroup: (String) -> Unit,
    private val grpId: String
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, detail: String?) {
        // Both branches, the toast and the navigation, run inside GapporaLiveClient.runOnMain.
        GapporaLiveClient.runOnMain {
            if (ok) {
                Toast.makeText(context, "Group join ho gaya ✓", Toast.LENGTH_SHORT).show()
                // The conversation list is fetched again before the group is opened by its id.
                DemoDataRepository.fetchServerConversations()
                onNavigateToGroup(grpId)
            } else {
                // A null detail shows as "error".
                Toast.makeText(context, "Group join nahi ho saka: ${detail ?: "error"}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/** The kind and id of an invite link in a message text ("…/invite/group/<id>", "…/invite/community/<id>", "…/c/<id>"). */
internal data class InviteLink(val kind: String, val id: String)

/**
 * Returns the first invite link in text, or null when none is found.
 */
internal fun findInviteLink(text: String): InviteLink? {
    /**
     * Accepts http or https. The lazy host part lets the earliest "/invite/group/",
     * "/invite/community/" or "/c/" segment win. The id stops at the first character outside
     * letters, digits, "_" and "-", so "…/c/news-1?x" yields id "news-1".
     */
    val match = Regex("https?://\\S+?/(invite/group|invite/community|c)/([A-Za-z0-9_-]+)").find(text) ?: return null
    /**
     * A "c" segment is reported as kind "channel"; the other two map to "group" and "community".
     */
    val kind = when (match.groupValues[1]) {
        "invite/group" -> "group"
        "invite/community" -> "community"
        else -> "channel"
    }
    return InviteLink(kind, match.groupValues[2])
}
