/*
 * Finishes a voice recording and sends it as a voice-note message. After stopping and releasing
 * the shared recorder it captures the duration and file path and clears the recording state; a
 * failed stop ends with a failure toast instead of a send, otherwise the message goes out with any
 * pending reply and a confirming toast.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.media.MediaRecorder
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.MessageType
import chat.nco.app.data.models.QuotedMessage
import chat.nco.app.data.repository.DemoDataRepository
import java.io.File

internal class SendVoiceNoteAction(
    private val conversationId: String,
    private val context: Context,
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val recordDurationSec: MutableIntState,
    private val activeRecordingFile: MutableState<File?>,
    private val isRecordingVoice: MutableState<Boolean>,
    private val activeReplyTo: MutableState<QuotedMessage?>,
) : () -> Unit {
    override fun invoke() {
        // MediaRecorder.stop throws when no valid audio was captured, so this flag decides between
        // sending and aborting.
        var stopFailed = false
        try {
            mediaRecorder.value?.stop()
        } catch (_: Exception) {
            stopFailed = true
        }
        try {
            mediaRecorder.value?.release()
        } catch (_: Exception) {}
        mediaRecorder.value = null
        
        // A zero counter becomes 1, so the message never shows 0:00; for example 75 seconds is
        // formatted as 1:15.
        val finalDuration = if (recordDurationSec.value > 0) recordDurationSec.value else 1
        // The path is captured before the shared field is cleared below.
        val finalRecordingPath = activeRecordingFile.value?.absolutePath
        
        activeRecordingFile.value = null
        isRecordingVoice.value = false
        if (stopFailed) {
            recordDurationSec.value = 0
            Toast.makeText(context, "Voice note could not be recorded", Toast.LENGTH_SHORT).show()
            return
        }
        
        DemoDataRepository.sendMessage(
            conversationId = conversationId,
            text = "Voice message (${"%d:%02d".format(finalDuration / 60, finalDuration % 60)}) 🎙️",
            messageType = MessageType.VOICE_NOTE,
            voiceDurationSec = finalDuration,
            mediaUrl = finalRecordingPath,
            replyTo = activeReplyTo.value
        )
        activeReplyTo.value = null
        recordDurationSec.value = 0
        Toast.makeText(context, "Voice note sent (${finalDuration}s) ✓", Toast.LENGTH_SHORT).show()
    }
}
