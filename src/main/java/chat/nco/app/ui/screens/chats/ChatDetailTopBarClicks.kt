/*
 * Turns each top-bar button and chat-menu item of the chat detail screen into a small object that
 * implements () -> Unit, so it can be passed straight in as an onClick. Each object holds only the
 * Compose state or callback it needs. Most menu items first set showChatMenu to false and then
 * raise a dialog flag, call a navigation callback or act on DemoDataRepository. The lock and
 * export actions look up the chat by conversationId. The call buttons do nothing while chatInfo is
 * null.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.net.GapporaLiveClient
import chat.nco.app.data.repository.DemoDataRepository

// Click handlers of ChatDetailTopBarActions: one class per button or menu item, each bound to the
// state it changes.

internal class VideoCallButtonClick(private val onVideoCallClick: (String) -> Unit, private val chatInfo: ChatSummary?) : () -> Unit {
    /**
     * With no chat summary loaded the tap is ignored, so the callback only ever receives the id of
     * a known chat.
     */
    override fun invoke() { chatInfo?.let { onVideoCallClick(it.id) } }
}

internal class VoiceCallButtonClick(private val onVoiceCallClick: (String) -> Unit, private val chatInfo: ChatSummary?) : () -> Unit {
    /**
     * Same null rule as the video button: no chat summary, no call.
     */
    override fun invoke() { chatInfo?.let { onVoiceCallClick(it.id) } }
}

/** Opens in-chat search, or closes it and clears query and filter when it is open. */
internal class ChatSearchOpen(
    private val showInChatSearch: MutableState<Boolean>,
    private val inChatSearchQuery: MutableState<String>,
    private val inChatSearchFilter: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // This makes the search button a toggle. Opening only sets the flag, so query and filter
        // keep whatever values they hold at that moment.
        if (showInChatSearch.value) ClearInChatSearch(showInChatSearch, inChatSearchQuery, inChatSearchFilter)()
        else showInChatSearch.value = true
    }
}

internal class ChatMenuOpen(private val showChatMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showChatMenu.value = true }
}

internal class ChatMenuDismiss(private val showChatMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showChatMenu.value = false }
}

internal class GroupInfoMenuClick(
    private val showChatMenu: MutableState<Boolean>,
    private val onContactProfileClick: (String) -> Unit,
    private val conversationId: String
) : () -> Unit {
    /**
     * The menu flag is cleared before navigating. The profile callback gets the conversation id as
     * its key.
     */
    override fun invoke() { showChatMenu.value = false; onContactProfileClick(conversationId) }
}

internal class ContactInfoMenuClick(
    private val showChatMenu: MutableState<Boolean>,
    private val onContactProfileClick: (String) -> Unit,
    private val conversationId: String
) : () -> Unit {
    /**
     * Same steps as GroupInfoMenuClick; the two differ only in which menu entry they are bound to.
     */
    override fun invoke() { showChatMenu.value = false; onContactProfileClick(conversationId) }
}

/** Reports the live connection state and the last message's delivery state as a toast. */
internal class HealthCheckMenuClick(private val showChatMenu: MutableState<Boolean>, private val chatInfo: ChatSummary?) : () -> Unit {
    override fun invoke() {
        showChatMenu.value = false
        // The connection status is read once, at click time. With no chat summary, the delivery
        // part shows "-".
        DemoDataRepository.postToast("Connection: ${GapporaLiveClient.connectionStatus.value} · last message: ${chatInfo?.deliveryState ?: "-"}")
    }
}

internal class SearchInChatMenuClick(private val showInChatSearch: MutableState<Boolean>, private val showChatMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showChatMenu.value = false; showInChatSearch.value = true }
}

internal class BackgroundMenuClick(private val showChatMenu: MutableState<Boolean>, private val showWallpaperDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showChatMenu.value = false; showWallpaperDialog.value = true }
}

internal class UnlockChatMenuClick(
    private val isThisChatLocked: Boolean,
    private val context: Context,
    private val showChatMenu: MutableState<Boolean>,
    private val conversationId: String
) : () -> Unit {
    override fun invoke() {
        showChatMenu.value = false
        DemoDataRepository.toggleLockChat(conversationId)
        // The toast text comes from isThisChatLocked, the value captured when this handler was
        // built, not from the repository after toggleLockChat runs.
        Toast.makeText(context, if (isThisChatLocked) "Chat unlocked ✓" else "Chat locked 🔒", Toast.LENGTH_SHORT).show()
    }
}

/** Shares the conversation as plain text ("[time] sender: text" per line). */
internal class ExportChatMenuClick(private val context: Context, private val conversationId: String, private val chatInfo: ChatSummary?) : () -> Unit {
    override fun invoke() {
        // A conversation with no entry in the messages map yields an empty list, and so an empty
        // export text rather than an error. Unlike the other menu items, this handler leaves
        // showChatMenu unchanged.
        val lines = DemoDataRepository.messages.value[conversationId].orEmpty()
            .joinToString("\n") { "[${it.timestamp}] ${it.senderName}: ${it.text}" }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // When chatInfo is null the subject falls back to "Chat with " followed by nothing.
            putExtra(Intent.EXTRA_SUBJECT, "Chat with ${chatInfo?.title ?: ""}")
            putExtra(Intent.EXTRA_TEXT, lines)
        }
        try {
            // The chooser lets the user pick the target app. FLAG_ACTIVITY_NEW_TASK lets the start
            // work when context is not an Activity.
            context.startActivity(Intent.createChooser(send, "Export chat").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            // Any exception from startActivity, such as no activity able to handle the intent,
            // ends here as a toast instead of a crash.
            Toast.makeText(context, "No app to export to", Toast.LENGTH_SHORT).show()
        }
    }
}

internal class HelpGuideMenuClick(private val showChatMenu: MutableState<Boolean>, private val showHelpGuideDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showChatMenu.value = false; showHelpGuideDialog.value = true }
}

internal class ClearChatMenuClick(private val showChatMenu: MutableState<Boolean>, private val showClearChatDialog: MutableState<Boolean>) : () -> Unit {
    /**
     * Only closes the menu and raises the confirm flag; no messages are cleared in this handler.
     */
    override fun invoke() { showChatMenu.value = false; showClearChatDialog.value = true }
}

internal class DeleteGroupMenuClick(private val showChatMenu: MutableState<Boolean>, private val showDeleteGroupDialog: MutableState<Boolean>) : () -> Unit {
    /**
     * Like ClearChatMenuClick, this only switches which UI is visible and deletes nothing itself.
     */
    override fun invoke() { showChatMenu.value = false; showDeleteGroupDialog.value = true }
}
