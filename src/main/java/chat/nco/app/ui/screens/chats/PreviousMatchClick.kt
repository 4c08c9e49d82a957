/*
 * A click callback that moves the shared current-match index backward, wrapping to the last match,
 * then scrolls the chat list there in a coroutine.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Navigates to previous search match and scrolls to it. */
internal class PreviousMatchClick(
    private val matchedIndices: List<Int>,
    private val chatListState: LazyListState,
    private val chatScope: CoroutineScope,
    private val currentSearchMatchIndex: MutableState<Int>
) : () -> Unit {
            /**
             * With 4 matches, index 0 gives -1, which is below zero, so the index becomes 3; any
             * other index just drops by one. An empty list does nothing.
             */
            override fun invoke() { if (matchedIndices.isNotEmpty()) { currentSearchMatchIndex.value = if ((
                    currentSearchMatchIndex.value
                        - 1) < 0) matchedIndices.size - 1 else currentSearchMatchIndex.value - 1; chatScope.launch {
                    // The scroll is launched in chatScope because animateScrollToItem suspends.
                    scrollToCurrentMatch(chatListState, matchedIndices, currentSearchMatchIndex)
                } } }
        }
