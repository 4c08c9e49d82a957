/*
 * Click action that starts playback of a message's voice note. It passes the message's id, voice
 * duration and media URL to playAudioNote, together with the shared playback state and coroutine
 * scope.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatMessage
import kotlinx.coroutines.CoroutineScope

/**
 * The state holders are passed by reference, so writes made by playAudioNote reach every holder of
 * the same objects.
 */
internal class PlayAudioNoteAction(
    private val msg: ChatMessage,
    private val context: Context,
    private val playingAudioId: MutableState<String?>,
    private val activeMediaPlayer: MutableState<MediaPlayer?>,
    private val audioPlaybackProgress: MutableFloatState,
    private val audioPlaybackSec: MutableIntState,
    private val coroutineScope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        playAudioNote(
            context = context,
            playingAudioId = playingAudioId,
            activeMediaPlayer = activeMediaPlayer,
            audioPlaybackProgress = audioPlaybackProgress,
            audioPlaybackSec = audioPlaybackSec,
            coroutineScope = coroutineScope,
            msgId = msg.id,
            voiceDurationSec = msg.voiceDurationSec,
            mediaUrl = msg.mediaUrl
        )
    }
}
