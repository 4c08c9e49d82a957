/*
 * Begins a voice recording: marks recording active with a zeroed duration, plays a short beep,
 * then configures and starts a recorder writing mono AAC into an MPEG-4 file in the cache
 * directory. The recorder and file reach shared state only after start succeeds, for the cancel
 * and send actions to pick up; any setup failure releases the recorder and clears the flag.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

internal class StartVoiceRecordingAction(
    private val context: Context,
    private val isRecordingVoice: MutableState<Boolean>,
    private val recordDurationSec: MutableIntState,
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val activeRecordingFile: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        isRecordingVoice.value = true
        recordDurationSec.value = 0
        
        try {
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 50)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
            // The tone generator is freed on the main looper 200 ms later, after the 100 ms beep
            // has had time to play.
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 200)
        } catch (_: Exception) {}
            
        // Kept outside the try so the catch block can release a recorder that was created but
        // failed to prepare or start.
        var recorderInSetup: MediaRecorder? = null
        try {
            val cacheDir = context.cacheDir
            val outFile = File(cacheDir, "vn_${System.currentTimeMillis()}.m4a")
            
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }.also { recorderInSetup = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(128000)
                setAudioSamplingRate(48000)
                setAudioChannels(1)
                setOutputFile(outFile.absolutePath)
                prepare()
                start()
            }
            
            mediaRecorder.value = recorder
            activeRecordingFile.value = outFile
        } catch (_: Exception) {
            // Recorder setup failures release the recorder and clear the recording flag
            recorderInSetup?.release()
            isRecordingVoice.value = false
        }
    }
}
