/*
 * Holds one immutable snapshot of a call for display: phase, peer, timer, audio toggles, the
 * latest remote frame and subtitles.
 */
package chat.nco.app.data.net

import android.graphics.Bitmap
import chat.nco.app.data.models.CallSubtitle

/**
 * The defaults together describe an idle call, and the generated copy() can change single fields
 * while keeping the rest.
 */
data class CallUiState(
    val phase: CallPhase = CallPhase.IDLE,
    val peerId: String = "",
    val peerName: String = "",
    val isVideo: Boolean = false,
    val seconds: Int = 0,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val remoteFrame: Bitmap? = null,
    val note: String = "",
    val isIncoming: Boolean = false,
    val liveSubtitlesEnabled: Boolean = true,
    val ttsDubbingEnabled: Boolean = false,
    val subtitles: List<CallSubtitle> = emptyList(),
    val partialSubtitle: String = "",
)
