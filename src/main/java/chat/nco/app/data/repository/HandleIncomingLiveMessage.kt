package chat.nco.app.data.repository

import android.content.Context
import android.util.Base64
import android.util.Log
import chat.nco.app.data.net.LiveIncomingMessage
import chat.nco.app.data.net.WireMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keep only the last path segment of a received file name.
 */
private fun plainFileName(name: String?): String? =
    name?.substringAfterLast('/')?.takeIf { it.isNotBlank() && it != "." && it != ".." }

/**
 * Decode the incoming message and its media off-thread, then apply it on Main.
 */
internal suspend fun handleIncomingLiveMessage(liveMsg: LiveIncomingMessage, ctx: Context?) {
    // Parse the wire payload once and use the strongly-typed fields downstream.
    val wire = WireMessage.decode(liveMsg.text)

    // Resolve a local media file: inline base64 data is decoded and persisted
    // via MediaHelper so the bubble can play from a local file.
    val resolvedLocalPath: String? = when {
        // Inline data takes priority over mediaUrl. With a null Context this branch is skipped and
        // mediaUrl is used.
        !wire.data.isNullOrEmpty() && ctx != null -> try {
            val bytes = Base64.decode(wire.data, Base64.DEFAULT)
            // Directory parts are dropped, so "a/b/c.jpg" becomes "c.jpg". A blank, "." or ".."
            // name falls back to the kind default.
            val name = plainFileName(wire.name) ?: when (wire.kind) {
                "image" -> "photo.jpg"
                "video" -> "video.mp4"
                "audio", "voice" -> "audio.m4a"
                else -> "file"
            }
            MediaHelper.saveBytes(ctx, liveMsg.messageId, name, bytes)
        } catch (e: Exception) {
            // A failure here yields null and does not fall back to mediaUrl.
            Log.w("DemoDataRepository", "Could not save received file: ${e.message}"); null
        }

        // Fallback: media URL
        !wire.mediaUrl.isNullOrBlank() -> wire.mediaUrl

        else -> null
    }

    // Only applyIncoming switches to Main.
    withContext(Dispatchers.Main) {
        DemoDataRepository.applyIncoming(liveMsg, wire, resolvedLocalPath)
    }
}
