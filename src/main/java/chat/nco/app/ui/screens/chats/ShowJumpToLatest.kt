/*
 * Returns true while the chat list can still scroll forward toward later items.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.lazy.LazyListState

internal class ShowJumpToLatest(private val chatListState: LazyListState) : () -> Boolean {
  override operator fun invoke(): Boolean = chatListState.canScrollForward
}
