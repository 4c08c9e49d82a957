/*
 * Cancels a voice recording by stopping and releasing the shared recorder, deleting its output
 * file and resetting the recording flag and duration, then telling the user with a toast.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.media.MediaRecorder
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

internal class CancelRecordingAction(
    private val context: Context,
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val activeRecordingFile: MutableState<File?>,
    private val isRecordingVoice: MutableState<Boolean>,
    private val recordDurationSec: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Stop and release sit in separate try blocks, so a throw from either still lets the
        // cleanup below run.
        try {
            mediaRecorder.value?.stop()
        } catch (_: Exception) {}
        try {
            mediaRecorder.value?.release()
        } catch (_: Exception) {}
        mediaRecorder.value = null
        
        // Clear temporary recording temp file
        activeRecordingFile.value?.delete()
        activeRecordingFile.value = null
        
        isRecordingVoice.value = false
        recordDurationSec.value = 0
        Toast.makeText(context, "Recording cancelled ❌", Toast.LENGTH_SHORT).show()
    }
}
