package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.lazy.LazyListState
import chat.nco.app.data.models.ChatMessage

internal class CurrentVisibleDate(
  private val chatListState: LazyListState,
  private val distinctMsgsForDate: List<ChatMessage>,
) : () -> String {
  override operator fun invoke(): String {
    // getOrNull turns an index past the end, or any index into an empty list, into "". The badge
    // shows the message's date; a message without epoch time keeps its time label.
    val idx = chatListState.firstVisibleItemIndex
    val msg = distinctMsgsForDate.getOrNull(idx) ?: return ""
    return if (msg.timestampMs > 0) java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale.getDefault()).format(java.util.Date(msg.timestampMs)) else msg.timestamp
  }
}
