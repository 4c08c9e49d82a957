/*
 * Opens a message's image attachment, or falls back to the message-click callback.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.repository.MediaHelper

internal class MessageFileOpener(
    private val message: ChatMessage,
    private val onMessageClick: () -> Unit,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val url = message.mediaUrl
        // Only a null URL falls back to onMessageClick; a blank one still goes to openFile, typed
        // as an image.
        if (url != null) MediaHelper.openFile(context, url, "image/*", message.mediaName ?: "photo.jpg")
        else onMessageClick()
    }
}
