/*
 * Opens a message's attachment as a video through MediaHelper when invoked.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.repository.MediaHelper

internal class VideoOpener(
    private val context: Context,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        MediaHelper.openFile(context, message.mediaUrl, message.mediaMime ?: "video/*", message.mediaName ?: "video.mp4")
    }
}
