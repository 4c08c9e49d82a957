/*
 * When disposed, puts back the speakerphone flag and audio mode that were captured before the
 * effect started.
 */
package chat.nco.app.ui.screens.calls

import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult

private class SpeakerRestoreEffect(
    private val am: AudioManager?,
    private val prevSpeaker: Boolean,
    private val prevMode: Int
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception while restoring is swallowed, and a null manager skips both writes.
        try {
            am?.isSpeakerphoneOn = prevSpeaker
            am?.mode = prevMode
        } catch (_: Exception) {}
    }
}
