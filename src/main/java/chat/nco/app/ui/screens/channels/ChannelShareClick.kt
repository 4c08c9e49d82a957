package chat.nco.app.ui.screens.channels

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.repository.DemoDataRepository

/**
 * A tap on a contact in the share list: the invitation text goes into that chat, a toast confirms
 * it, and the share dialog closes with its selection cleared.
 */
class ChannelShareClick(
    private val chat: ChatSummary,
    private val shareText: String,
    private val context: Context,
    private val showShareSheet: MutableState<Boolean>,
    private val selectedPostForShare: MutableState<ChatSummary?>,
) : () -> Unit {
    override fun invoke() {
        DemoDataRepository.sendMessage(chat.id, shareText)
        Toast.makeText(context, "Invitation sent to ${chat.title}", Toast.LENGTH_SHORT).show()
        showShareSheet.value = false
        selectedPostForShare.value = null
    }
}
