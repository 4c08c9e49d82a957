package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

// Cycles playback speed 1x -> 1.5x -> 2x -> 1x.
internal fun cycleAudioSpeedAction(audioSpeed: MutableState<String>): () -> Unit = {
    audioSpeed.value =
        when (audioSpeed.value) {
            "1x" -> "1.5x"
            "1.5x" -> "2x"
            else -> "1x"
        }
}
