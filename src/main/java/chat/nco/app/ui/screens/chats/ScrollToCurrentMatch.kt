/*
 * A suspend helper that animates the chat list to the list position of the match the shared index
 * points at.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * The index must be within matchedIndices when this runs, or the list lookup throws. Entries of
 * matchedIndices are used directly as item positions in the list.
 */
internal suspend fun scrollToCurrentMatch(chatListState: LazyListState, matchedIndices: List<Int>, currentSearchMatchIndex: MutableState<Int>) {
                chatListState.animateScrollToItem(matchedIndices[
                    currentSearchMatchIndex.value
                ])
            }
