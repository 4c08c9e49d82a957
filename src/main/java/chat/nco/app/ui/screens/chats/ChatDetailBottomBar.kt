/*
 * Draws the bottom bar of a chat screen in one of four modes, picked in this order: a voice
 * recording in progress, a read-only notice when the user was removed or left, an invitation
 * notice when the invitation is pending or declined, and otherwise a composer with emoji, text,
 * attachment and mic or send controls. All state lives in MutableState holders passed in by the
 * caller. This function reads them to pick a mode and writes them from click handlers, so the
 * caller's other code sees each change on the next recomposition. A voice note follows a fixed
 * path: the mic button creates and starts a MediaRecorder and stores it with its cache file, then
 * the recording bar either cancels and deletes the file, or stops and hands the same holders to
 * SendVoiceNoteAction. Text goes through SendTextMessageAction instead.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.QuotedMessage
import chat.nco.app.ui.theme.AccentRed
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateTextSecondary
import java.io.File
import kotlin.text.padStart

@Composable
fun ChatDetailBottomBar(
    chatInfo: ChatSummary?,
    isRecordingVoice: MutableState<Boolean>,
    recordDurationSec: MutableIntState,
    context: Context,
    mediaRecorder: MutableState<MediaRecorder?>,
    activeRecordingFile: MutableState<File?>,
    conversationId: String,
    activeReplyTo: MutableState<QuotedMessage?>,
    showEmojiPicker: MutableState<Boolean>,
    inputText: MutableState<String>,
    showAttachmentSheet: MutableState<Boolean>
) {
    // Recording mode is checked first and ends with an early return, so while a note is recording
    // this bar replaces every other mode, even for a chat the user was removed from or left.
    if (isRecordingVoice.value) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(AccentRed)
                )
                Spacer(modifier = Modifier.width(10.dp))
                // Minutes, then seconds padded to two digits: 7 seconds shows as "Recording 0:07",
                // 95 as "Recording 1:35".
                Text(
                    text = "Recording " + "%d:%02d".format(recordDurationSec.intValue / 60, recordDurationSec.intValue % 60) + " 🎙️",
                    color = AccentRed,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                TextButton(onClick = {
                    try {
                        // stop() is wrapped on its own so that release() still runs when stop
                        // throws, as MediaRecorder does when stopped before any audio was
                        // captured. Without release the recorder would keep its native resources.
                        mediaRecorder.value?.apply {
                            try {
                                stop()
                            } catch (e: Exception) {
                                // Ignore
                            }
                            release()
                        }
                        // Clearing every holder returns the screen to the composer with no
                        // recorder, no file and a zero counter, the same state as before the mic
                        // was tapped.
                        mediaRecorder.value = null
                        // Cancel deletes the cache file because the note is discarded.
                        activeRecordingFile.value?.delete()
                        activeRecordingFile.value = null
                        isRecordingVoice.value = false
                        recordDurationSec.intValue = 0
                    } catch (e: Exception) {
                        // Ignore
                    }
                }) {
                    Text("Cancel", color = SlateTextSecondary)
                }
                Spacer(modifier = Modifier.width(8.dp))
                FloatingActionButton(
                    onClick = {
                        try {
                            // This is the same stop-then-release sequence as Cancel. The recorder
                            // is finalized before the file is sent so the MPEG-4 output is
                            // complete.
                            mediaRecorder.value?.apply {
                                try {
                                    stop()
                                } catch (e: Exception) {
                                    // Ignore
                                }
                                release()
                            }
                            mediaRecorder.value = null
                            isRecordingVoice.value = false

                            // A recorded file is sent as a voice note, which also clears the file
                            // and counter. isRecordingVoice is already false at this point, so the
                            // recording bar leaves either way.
                            val file = activeRecordingFile.value
                            if (file != null) {
                                // The action is built from the shared holders and invoked at once
                                // by the trailing (). It runs only when a file was recorded, so a
                                // stop with no file just leaves recording mode.
                                SendVoiceNoteAction(conversationId, context, mediaRecorder, recordDurationSec, activeRecordingFile, isRecordingVoice, activeReplyTo)()
                            }
                        } catch (e: Exception) {
                            // Any exception from stopping, releasing or sending lands here.
                            // Holders already changed before the throw keep their new values, so
                            // the bar may have left recording mode even though this toast appears.
                            Toast.makeText(context, "Error sending voice note", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.size(42.dp),
                    shape = CircleShape,
                    containerColor = GapporaCommBlue,
                    contentColor = Color.White
                ) {
                    Icon(Icons.Default.Send, "Stop & Send Voice Note")
                }
            }
        }
        // Returning here keeps the other modes from composing below the recording bar.
        return
    }

    // Both checks use == true, so a null chatInfo fails them and also fails the invitation checks
    // below. An unknown chat therefore shows the full composer.
    if (chatInfo?.isRemoved == true || chatInfo?.isLeft == true) {
        // We are removed or have left this group chat.
        // Fully disable composing and inputs, strictly read-only.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // When both flags are set, the removed message wins, since isRemoved is tested first.
            Text(
                text = if (chatInfo?.isRemoved == true) "You were removed from this group" else "You left this group",
                color = Color(0xFFF87171),
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "You can view previous messages, but cannot send new messages.",
                color = SlateTextSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    } else if (chatInfo?.invitationStatus == "pending" || chatInfo?.invitationStatus == "declined") {
        // This branch is reached only for the exact strings "pending" or "declined". Any other
        // status, or null, falls through to the composer.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Both texts are chosen by the same test: "declined" gets the declined pair, and the
            // only other value that reaches this branch, "pending", gets the pending pair.
            val statusText = if (chatInfo?.invitationStatus == "declined") "Is user ne aapka invitation decline kar diya" else "Invitation bhej diya gaya ⏳"
            val subText = if (chatInfo?.invitationStatus == "declined") "Aap is chat me message nahi bhej sakte." else "Samne wala invitation accept karega tab aap chat kar payenge."
            Text(
                text = statusText,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = subText,
                color = SlateTextSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Tapping flips the picker. The icon shows a keyboard, tinted primary, while the
            // picker is open and an emoji face while it is closed.
            IconButton(onClick = {
                showEmojiPicker.value = !showEmojiPicker.value
            }) {
                Icon(
                    if (showEmojiPicker.value) Icons.Default.Keyboard else Icons.Default.EmojiEmotions,
                    "Emoji Picker",
                    tint = if (showEmojiPicker.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            }

            // weight(1f) gives the field the width left after the three icon buttons, and maxLines
            // = 4 lets it grow up to four lines before scrolling. Every keystroke writes straight
            // into inputText, which also drives the mic/send switch below.
            TextField(
                value = inputText.value,
                onValueChange = { inputText.value = it },
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(24.dp)),
                placeholder = { Text("Voice Assistant Active...", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                maxLines = 4,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )

            // This only flips showAttachmentSheet; nothing in this function draws the sheet.
            IconButton(onClick = {
                showAttachmentSheet.value = !showAttachmentSheet.value
            }) {
                Icon(Icons.Default.AttachFile, "Attachment Drawer", tint = MaterialTheme.colorScheme.onSurface)
            }

            // Send / mic toggle
            if (inputText.value.isBlank()) {
                // The mic shows when the text is empty or only whitespace. Typing any visible
                // character swaps it for Send.
                IconButton(onClick = {
                    try {
                        // MediaRecorder(Context) exists from API 31 (S). Older devices fall back
                        // to the no-argument constructor, which is deprecated from that level.
                        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            MediaRecorder(context)
                        } else {
                            @Suppress("DEPRECATION")
                            MediaRecorder()
                        }
                        val cacheDir = context.cacheDir
                        // A timestamped name keeps each note's file, so a sent note is never
                        // overwritten by the next recording.
                        val file = File(cacheDir, "vn_${System.currentTimeMillis()}.m4a")
                        // The recorder is stored before it is configured so that the catch below
                        // can release it if any later step throws. The calls follow the order
                        // MediaRecorder requires: audio source, then output format, then encoder
                        // and output file, then prepare, then start. A different order throws
                        // IllegalStateException.
                        mediaRecorder.value = recorder
                        mediaRecorder.value?.setAudioSource(MediaRecorder.AudioSource.MIC)
                        mediaRecorder.value?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                        mediaRecorder.value?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        mediaRecorder.value?.setOutputFile(file)
                        mediaRecorder.value?.prepare()
                        mediaRecorder.value?.start()
                        // These are set only after start() has returned, so a failed setup never
                        // enters recording mode or leaves a file reference behind.
                        activeRecordingFile.value = file
                        isRecordingVoice.value = true
                        // The counter starts at zero, so with the format above the bar first reads
                        // "Recording 0:00".
                        recordDurationSec.intValue = 0
                        Toast.makeText(context, "Recording Voice Note 🎙️", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        // Any setup failure, such as a denied mic permission or an unsupported
                        // configuration, lands here. A recorder already stored is freed and cleared.
                        mediaRecorder.value?.release()
                        mediaRecorder.value = null
                        Toast.makeText(context, "Mic not supported", Toast.LENGTH_SHORT).show()
                    }
                }) {
                    Icon(Icons.Default.Mic, "Record Voice Note", tint = GapporaCommBlue)
                }
            } else {
                // remember is keyed on conversationId, so the lambda is rebuilt only when the
                // conversation changes. It still sends the latest text because it reads
                // inputText.value when clicked, not when created.
                val onSend = remember(conversationId) {
                    {
                        val txt = inputText.value
                        // Does nothing for blank text or an empty conversationId. Otherwise it
                        // sends the text, then clears the input, the reply target and the picker.
                        if (txt.isNotBlank() && conversationId.isNotEmpty()) {
                            SendTextMessageAction(conversationId, inputText, activeReplyTo, showEmojiPicker)()
                        }
                    }
                }
                // The choice of this branch was made at the last recomposition, while the lambda's
                // own blank check applies to the text as it is at click time.
                IconButton(onClick = onSend) {
                    Icon(Icons.Default.Send, "Send", tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}
