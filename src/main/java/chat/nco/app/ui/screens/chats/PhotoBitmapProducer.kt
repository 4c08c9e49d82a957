/*
 * Loads a thumbnail for a message's media into a produceState scope, off the main thread.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.repository.MediaHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Photo bitmap producer */
internal class PhotoBitmapProducer(
    private val message: ChatMessage,
    private val context: Context
) {
    suspend operator fun invoke(scope: androidx.compose.runtime.ProduceStateScope<Bitmap?>) {
        // With no usable URL it returns without writing, so the state keeps its initial value.
        if (message.mediaUrl.isNullOrBlank()) return
        // The thumbnail load runs on Dispatchers.IO; only its result is assigned back to the state
        // here.
        scope.value = withContext(Dispatchers.IO) {
            MediaHelper.loadThumbnail(context, message.mediaUrl)
        }
    }
}
