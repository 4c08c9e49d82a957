/*
 * Draws one chat message as a bubble and picks both its body and its tap behaviour from the
 * message state and type. MessageBubble handles layout, colours, selection, marks, reactions and
 * delivery ticks, and hands the type-specific body to MessageBubbleBody, which hands voice notes
 * to VoiceNoteContent. AudioPlayback bundles the single shared player state. Every bubble of a
 * chat reads the same playing id, progress, seconds and speed, and a bubble counts as playing only
 * when that id equals its own message id. Actions are small callable objects built on each
 * composition that write to the passed state or use the context.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.DeliveryState
import chat.nco.app.data.models.MessageType
import chat.nco.app.ui.theme.GapporaBubbleReceived
import chat.nco.app.ui.theme.GapporaBubbleSent
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.GapporaLightSurfaceVariant
import chat.nco.app.ui.theme.GapporaMainText
import chat.nco.app.ui.theme.Saffron
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary
import kotlinx.coroutines.CoroutineScope

/** Voice-note playback state shared by all bubbles of one chat (one note plays at a time). */
internal class AudioPlayback(
    val playingAudioId: MutableState<String?>,
    val activeMediaPlayer: MutableState<MediaPlayer?>,
    val audioPlaybackProgress: MutableFloatState,
    val audioPlaybackSec: MutableIntState,
    val audioSpeed: MutableState<String>,
    val coroutineScope: CoroutineScope,
)

/**
 * One message. A tap on media opens it, a tap elsewhere (or a long press anywhere) selects the
 * message for the action sheet. Shows quote, forwarded/edited/starred marks, translation,
 * reactions, time and delivery ticks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    msg: ChatMessage,
    conversationId: String,
    showSenderName: Boolean,
    isLight: Boolean,
    isSearchMatch: Boolean,
    context: Context,
    selectedMessageForAction: MutableState<ChatMessage?>,
    playback: AudioPlayback,
    onNavigateToGroup: (String) -> Unit,
    onNavigateToChannel: (String) -> Unit,
) {
    /**
     * System alerts return early as centred italic text, with no bubble, selection, reactions or
     * ticks.
     */
    if (msg.messageType == MessageType.SYSTEM_ALERT) {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(msg.text, color = SlateTextSecondary, style = MaterialTheme.typography.labelSmall, fontStyle = FontStyle.Italic)
        }
        return
    }
    /**
     * select is both the long-press handler and the tap fallback below.
     */
    val select = SelectMessageAction(msg, selectedMessageForAction)
    /**
     * Own messages always use the sent colour whatever the theme; only received bubbles follow
     * isLight.
     */
    val bubbleColor = if (msg.isFromMe) GapporaBubbleSent else if (isLight) GapporaLightSurfaceVariant else GapporaBubbleReceived
    val textColor = if (msg.isFromMe) Color.White else if (isLight) GapporaMainText else SlateTextPrimary
    /**
     * A deleted message is checked first, so tapping a deleted photo selects it instead of opening
     * it. Only the image opener also gets select. Video and document taps go straight to their
     * openers. Every other type, such as text, sticker, voice note or location, selects on tap.
     */
    val onBubbleClick: () -> Unit = when {
        msg.isDeletedForEveryone -> BubbleTapForwarder(select)
        msg.messageType == MessageType.IMAGE -> MessageFileOpener(msg, select, context)
        msg.messageType == MessageType.VIDEO -> VideoTapForwarder(VideoOpener(context, msg))
        msg.messageType == MessageType.DOCUMENT -> CardTapForwarder(DocumentOpener(context, msg))
        else -> MessageTapForwarder(select)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = if (msg.isFromMe) Arrangement.End else Arrangement.Start
    ) {
        // Clipping comes before background so the colour fills the rounded shape. Padding comes
        // after combinedClickable, so taps on the padding also count.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(bubbleColor)
                .then(if (isSearchMatch) Modifier.border(2.dp, Saffron, RoundedCornerShape(14.dp)) else Modifier)
                .combinedClickable(onClick = onBubbleClick, onLongClick = select)
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            // Sender names appear only on other people's messages, and only when the caller asks
            // for them.
            if (showSenderName && !msg.isFromMe) {
                Text(msg.senderName, color = GapporaConnectivityCyan, fontWeight = FontWeight.Bold, fontSize = 12.sp)
            }
            if (msg.isForwarded) {
                Text("↪ Forwarded", color = textColor.copy(alpha = 0.7f), fontStyle = FontStyle.Italic, fontSize = 11.sp)
            }
            // A quoted reply shows its sender and at most two lines of its text.
            msg.replyTo?.let { quote ->
                Column(
                    modifier = Modifier
                        .padding(bottom = 4.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.18f))
                        .padding(6.dp)
                ) {
                    Text(quote.senderName, color = GapporaConnectivityCyan, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                    Text(quote.text, color = textColor.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 2)
                }
            }
            // A deleted message replaces only the body; the sender, forwarded mark, quote and
            // reactions above and below are still drawn.
            if (msg.isDeletedForEveryone) {
                Text("🚫 This message was deleted", color = textColor.copy(alpha = 0.7f), fontStyle = FontStyle.Italic)
            } else {
                MessageBubbleBody(msg, textColor, context, playback, onNavigateToGroup, onNavigateToChannel)
            }
            if (msg.reactions.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 4.dp)) {
                    // One action object serves all chips, and each chip passes its own emoji. A
                    // count of 1 shows the emoji alone; ("👍", 3) shows "👍 3".
                    val react = ReactionToggleAction(conversationId, msg)
                    msg.reactions.forEach { (emoji, count) ->
                        Text(
                            text = if (count > 1) "$emoji $count" else emoji,
                            fontSize = 12.sp,
                            color = textColor,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.Black.copy(alpha = 0.2f))
                                .clickable { react(emoji) }
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
            }
            // Aligned to the end of the bubble column whatever the message direction.
            Row(
                modifier = Modifier.align(Alignment.End).padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                if (msg.isStarred) Icon(Icons.Default.Star, contentDescription = "Starred", tint = Saffron, modifier = Modifier.size(12.dp))
                // "edited" is hidden once the message is deleted for everyone.
                if (msg.isEdited && !msg.isDeletedForEveryone) Text("edited", color = textColor.copy(alpha = 0.6f), fontSize = 10.sp)
                Text(msg.timestamp, color = textColor.copy(alpha = 0.6f), fontSize = 10.sp)
                if (msg.isFromMe) {
                    // Both when blocks list every DeliveryState with no else branch, so as
                    // expressions they must stay exhaustive. A new state will not compile until it
                    // is added here.
                    Icon(
                        imageVector = when (msg.deliveryState) {
                            DeliveryState.PENDING_OFFLINE -> Icons.Default.Schedule
                            DeliveryState.SERVER_ACCEPTED, DeliveryState.RELAYED_MESH -> Icons.Default.Done
                            DeliveryState.DELIVERED, DeliveryState.READ -> Icons.Default.DoneAll
                        },
                        contentDescription = when (msg.deliveryState) {
                            DeliveryState.PENDING_OFFLINE -> "Pending"
                            DeliveryState.SERVER_ACCEPTED -> "Sent"
                            DeliveryState.RELAYED_MESH -> "Sent nearby"
                            DeliveryState.DELIVERED -> "Delivered"
                            DeliveryState.READ -> "Read"
                        },
                        tint = if (msg.deliveryState == DeliveryState.READ) GapporaConnectivityCyan else textColor.copy(alpha = 0.6f),
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        }
    }
}

/** The part of a bubble that depends on the message type. */
@Composable
private fun MessageBubbleBody(
    msg: ChatMessage,
    textColor: Color,
    context: Context,
    playback: AudioPlayback,
    onNavigateToGroup: (String) -> Unit,
    onNavigateToChannel: (String) -> Unit,
) {
    when (msg.messageType) {
        MessageType.DESI_STICKER, MessageType.GIF -> {
            // stickerBgColor holds comma-separated colours. Each part is trimmed and parsed,
            // unparseable parts are dropped, and if none remain the sent-bubble colour is used.
            // For example, "#FF0000, bad, #00FF00" gives two colours.
            val colors = msg.stickerBgColor.orEmpty().split(",").mapNotNull {
                try { Color(android.graphics.Color.parseColor(it.trim())) } catch (e: Exception) { null }
            }.ifEmpty { listOf(GapporaBubbleSent) }
            // linearGradient needs at least two colours, so a single colour is doubled into a flat
            // gradient.
            Column(
                modifier = Modifier
                    .size(width = 150.dp, height = 110.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(if (colors.size > 1) colors else colors + colors)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(msg.stickerEmoji ?: "🎴", fontSize = 40.sp)
                // GIFs are labelled "GIF · " plus the text; stickers prefer their caption over the
                // text.
                Text(
                    text = if (msg.messageType == MessageType.GIF) "GIF · ${msg.text}" else msg.stickerCaption ?: msg.text,
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1
                )
            }
        }
        MessageType.IMAGE -> {
            // Starts at null and restarts the producer when mediaUrl changes, so the placeholder
            // shows until a bitmap is produced, and stays if none is.
            val bitmap = produceState<Bitmap?>(null, msg.mediaUrl) { PhotoBitmapProducer(msg, context).invoke(this) }
            val bmp = bitmap.value
            if (bmp != null) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "Photo",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(220.dp).clip(RoundedCornerShape(10.dp))
                )
            } else {
                Text("📷 Photo", color = textColor)
            }
            // The caption is skipped when blank or equal to the default "Photo 📷" text.
            if (msg.text.isNotBlank() && msg.text != "Photo 📷") Text(formatChatText(msg.text, GapporaConnectivityCyan), color = textColor)
        }
        MessageType.VIDEO, MessageType.DOCUMENT -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (msg.messageType == MessageType.VIDEO) Icons.Default.PlayCircle else Icons.AutoMirrored.Filled.InsertDriveFile,
                    contentDescription = null, tint = textColor, modifier = Modifier.size(36.dp)
                )
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(msg.mediaName ?: msg.text, color = textColor, fontWeight = FontWeight.SemiBold, maxLines = 2)
                    // Video says tap to play. A document shows its MIME type, or "Document" when
                    // there is none.
                    Text(if (msg.messageType == MessageType.VIDEO) "Video · tap to play" else (msg.mediaMime ?: "Document") + " · tap to open", color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
                }
            }
        }
        MessageType.VOICE_NOTE -> VoiceNoteContent(msg, textColor, context, playback)
        MessageType.LOCATION -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Place, contentDescription = null, tint = Saffron, modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(6.dp))
                Column {
                    // Live only with a live id and an end time still ahead. This is checked at
                    // composition, so the badge and stop button stay until something recomposes
                    // after the end.
                    val isLive = msg.liveLocationId != null && msg.liveUntilMs > System.currentTimeMillis()
                    Text(if (msg.liveLocationId != null) "📍 Live location" else "📍 Location", color = textColor, fontWeight = FontWeight.Bold)
                    // A missing coordinate prints as 0.00000.
                    Text("%.5f, %.5f".format(msg.latitude ?: 0.0, msg.longitude ?: 0.0), color = textColor.copy(alpha = 0.8f), fontSize = 11.sp)
                    if (isLive) Text("Live until " + java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault()).format(java.util.Date(msg.liveUntilMs)), color = GapporaConnectivityCyan, fontSize = 11.sp)
                    Row {
                        TextButton(onClick = {
                            val geo = Uri.parse("geo:${msg.latitude},${msg.longitude}?q=${msg.latitude},${msg.longitude}")
                            try { context.startActivity(Intent(Intent.ACTION_VIEW, geo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
                        }) { Text("Open map", color = GapporaConnectivityCyan, fontSize = 12.sp) }
                        // Only the sender of a live share still running can stop it.
                        if (isLive && msg.isFromMe) {
                            TextButton(onClick = StopLiveLocationAction(msg)) { Text("Stop sharing", color = Saffron, fontSize = 12.sp) }
                        }
                    }
                }
            }
        }
        MessageType.CONTACT -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Person, contentDescription = null, tint = textColor, modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(6.dp))
                Column {
                    Text(msg.contactName ?: "Contact", color = textColor, fontWeight = FontWeight.Bold)
                    Text(msg.contactPhone ?: "", color = textColor.copy(alpha = 0.8f), fontSize = 12.sp)
                }
            }
            TextButton(onClick = AddContactAction(context, msg)) { Text("Save contact", color = GapporaConnectivityCyan) }
        }
        else -> {
            // Keyed on msg.id, so the toggle resets when this slot shows another message.
            val showOriginal = remember(msg.id) { mutableStateOf(false) }
            val translated = msg.translatedText
            // The translation is shown by default, and the original only after toggling.
            val shown = if (translated != null && !showOriginal.value) translated else msg.text
            Text(formatChatText(shown, GapporaConnectivityCyan), color = textColor)
            if (translated != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable(onClick = ToggleOriginalAction(showOriginal)).padding(top = 2.dp)
                ) {
                    Icon(Icons.Default.Tag, contentDescription = null, tint = GapporaConnectivityCyan, modifier = Modifier.size(11.dp))
                    // "from X" is appended only when translatedFrom is set.
                    Text(
                        if (showOriginal.value) " Original · tap for translation" else " Translated${msg.translatedFrom?.let { " from $it" } ?: ""} - tap for original",
                        color = GapporaConnectivityCyan, fontSize = 10.sp
                    )
                }
            }
            // The link kind picks the card: "group" and "community" have their own content, and
            // any other kind is drawn as a channel.
            findInviteLink(msg.text)?.let { link ->
                when (link.kind) {
                    "group" -> GroupInviteBubbleContent(link.id, context, onNavigateToGroup)()
                    "community" -> CommunityInviteContent(link.id, context)
                    else -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                        Text("📢 Channel", color = textColor, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Button(
                            onClick = NavigateToChannelAction(onNavigateToChannel, link.id),
                            modifier = Modifier.height(30.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Saffron)
                        ) { Text("Open", fontSize = 11.sp) }
                    }
                }
            }
        }
    }
}

/** Voice note: play/stop, progress, seconds and the playback speed (1x, 1.5x, 2x). */
@Composable
private fun VoiceNoteContent(msg: ChatMessage, textColor: Color, context: Context, playback: AudioPlayback) {
    val isPlaying = playback.playingAudioId.value == msg.id
    // Reapplies the speed when this bubble starts playing or the shared speed changes. "1.5x"
    // loses its suffix and becomes 1.5f. Any exception from setting the playback params is
    // ignored.
    LaunchedEffect(isPlaying, playback.audioSpeed.value) {
        val player = playback.activeMediaPlayer.value
        if (isPlaying && player != null) {
            try { player.playbackParams = player.playbackParams.setSpeed(playback.audioSpeed.value.removeSuffix("x").toFloat()) } catch (_: Exception) {}
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.widthIn(min = 200.dp)) {
        // The same action handles play and pause and writes the shared id, player, progress and
        // seconds.
        IconButton(onClick = PlayAudioNoteAction(
            msg, context, playback.playingAudioId, playback.activeMediaPlayer, playback.audioPlaybackProgress,
            playback.audioPlaybackSec, playback.coroutineScope
        )) {
            Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (isPlaying) "Pause voice note" else "Play voice note", tint = textColor)
        }
        Column(modifier = Modifier.weight(1f)) {
            LinearProgressIndicator(
                progress = { if (isPlaying) playback.audioPlaybackProgress.floatValue else 0f },
                modifier = Modifier.fillMaxWidth(),
                color = GapporaConnectivityCyan
            )
            // Live seconds while playing, the stored duration otherwise.
            val sec = if (isPlaying) playback.audioPlaybackSec.intValue else msg.voiceDurationSec
            // Minutes and zero-padded seconds: 75 prints 1:15 and 5 prints 0:05.
            Text("🎙️ " + "%d:%02d".format(sec / 60, sec % 60), color = textColor.copy(alpha = 0.8f), fontSize = 11.sp)
        }
        // The chip cycles the shared speed, so it changes the speed of every voice note in the
        // chat.
        Box(
            modifier = Modifier.padding(start = 4.dp).clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.25f))
                .clickable(onClick = cycleAudioSpeedAction(playback.audioSpeed))
        ) {
            AudioSpeedLabel(playback.audioSpeed)()
        }
    }
}
