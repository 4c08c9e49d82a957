/*
 * A click callback that moves the shared current-match index forward, wrapping around, then
 * scrolls the chat list to that match in a coroutine.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Navigates to next search match and scrolls to it. */
internal class NextMatchClick(
    private val matchedIndices: List<Int>,
    private val chatListState: LazyListState,
    private val chatScope: CoroutineScope,
    private val currentSearchMatchIndex: MutableState<Int>
) : () -> Unit {
            /**
             * matchedIndices is fixed at construction, and an empty list does nothing. The wrap
             * works by modulo: with 3 matches, index 2 becomes (2 + 1) % 3 = 0.
             */
            override fun invoke() { if (matchedIndices.isNotEmpty()) { currentSearchMatchIndex.value = (
                currentSearchMatchIndex.value
                        + 1) % matchedIndices.size; chatScope.launch {
                // The launch is needed because scrolling suspends. The scroll reads the index
                // after the update above.
                scrollToNextMatch(chatListState, matchedIndices, currentSearchMatchIndex)
            } } }
        }
