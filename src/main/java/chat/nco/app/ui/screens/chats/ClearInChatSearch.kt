/*
 * A no-argument callback that resets all three shared in-chat search states, usable wherever a ()
 * -> Unit handler is expected.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

/** Clears in-chat search state. */
internal class ClearInChatSearch(
    private val showInChatSearch: MutableState<Boolean>,
    private val inChatSearchQuery: MutableState<String>,
    private val inChatSearchFilter: MutableState<String>
) : () -> Unit {
            /**
             * It closes search, empties the query and sets the filter back to "ALL".
             */
            override fun invoke() { showInChatSearch.value = false; inChatSearchQuery.value =
                ""
            ; inChatSearchFilter.value = "ALL" }
        }
