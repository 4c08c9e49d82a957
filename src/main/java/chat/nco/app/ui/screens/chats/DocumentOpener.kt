/*
 * Opens a message's attachment as a document through MediaHelper when invoked.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.repository.MediaHelper

internal class DocumentOpener(
    private val context: Context,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        // The mime type is passed as stored, even when null; only a missing name defaults, to
        // "document".
        MediaHelper.openFile(context, message.mediaUrl, message.mediaMime, message.mediaName ?: "document")
    }
}
