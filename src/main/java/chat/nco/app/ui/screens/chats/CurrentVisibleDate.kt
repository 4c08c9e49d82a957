package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.lazy.LazyListState
import chat.nco.app.data.models.ChatMessage

internal class CurrentVisibleDate(
  private val chatListState: LazyListState,
  private val distinctMsgsForDate: List<ChatMessage>,
) : () -> String {
  override operator fun invoke(): String {
    // getOrNull turns an index past the end, or any index into an empty list, into "".
    val idx = chatListState.firstVisibleItemIndex
    return distinctMsgsForDate.getOrNull(idx)?.timestamp ?: ""
  }
}
