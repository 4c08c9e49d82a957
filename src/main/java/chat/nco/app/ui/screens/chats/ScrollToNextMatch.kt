/*
 * A suspend helper that animates the chat list to the match the shared index currently selects.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Its body is the same as scrollToCurrentMatch's, so the "next" step comes only from the caller
 * advancing the index beforehand.
 */
internal suspend fun scrollToNextMatch(chatListState: LazyListState, matchedIndices: List<Int>, currentSearchMatchIndex: MutableState<Int>) {
                chatListState.animateScrollToItem(matchedIndices[
                    currentSearchMatchIndex.value
                ])
            }
