/*
 * A (String) -> Unit callback that stores newly typed search text and restarts match navigation.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

/** Search query changed - reset current match index. */
internal class InChatSearchQueryChange(
    private val currentSearchMatchIndex: MutableState<Int>,
    private val inChatSearchQuery: MutableState<String>
) : (String) -> Unit {
            /**
             * The index is reset to 0 so navigation starts at the first match, rather than keeping
             * a position that may not exist in the new query's match list.
             */
            override fun invoke(it: String) { inChatSearchQuery.value = it; currentSearchMatchIndex.value =
                0
            }
        }
