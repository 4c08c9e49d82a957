package chat.nco.app.ui.screens.status

import android.content.Context
import android.content.Intent
import chat.nco.app.R
import chat.nco.app.data.models.UserStatusStory
import chat.nco.app.data.repository.DemoDataRepository

/**
 * The text shared for one status: its author, caption (or a placeholder for a captionless photo or
 * video), when it was posted and, for media, where it can be fetched.
 */
internal fun buildShareStatusText(context: Context, story: UserStatusStory): String {
    val caption = if (story.caption.isBlank()) "Photo / Video Story" else story.caption
    val media = story.mediaUrl?.takeIf { it.startsWith("http://") || it.startsWith("https://") }?.let { "\n$it" }.orEmpty()
    return "\"$caption\" — ${story.userDisplayName}, ${story.createdAt}$media\n\nShared from ${context.getString(R.string.app_name)}"
}

/** Hands the text to any app that takes plain text, through the system chooser. */
internal fun shareStoryToApps(context: Context, text: String) {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(sendIntent, "Share status"))
}

/**
 * A reply to a contact's status goes to the direct chat with its author, quoting the status; with
 * no such chat yet, one is started by the author's number.
 */
internal fun sendStatusReply(story: UserStatusStory, reply: String) {
    val text = "↩️ Status: ${story.caption.ifBlank { "Photo / Video Story" }.take(40)}\n$reply"
    val chat = DemoDataRepository.chats.value.firstOrNull { !it.isGroup && it.peerUserId == story.userId }
    if (chat != null) {
        DemoDataRepository.sendMessage(chat.id, text)
    } else if (story.phoneNumber.isNotBlank()) {
        DemoDataRepository.startNewDirectChatAsync(story.userDisplayName, story.phoneNumber, false) { chatId ->
            DemoDataRepository.sendMessage(chatId, text)
        }
    } else {
        DemoDataRepository.postToast("No chat with ${story.userDisplayName} yet")
    }
}
