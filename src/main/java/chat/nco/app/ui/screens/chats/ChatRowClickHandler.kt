/*
 * Click callback for one chat row that closes and clears the search, then passes the row's chat id
 * to onChatClick.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatSummary

internal class ChatRowClickHandler(
    private val onChatClick: (String) -> Unit,
    private val chat: ChatSummary,
    private val isSearchActive: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        isSearchActive.value = false
        searchQuery.value = ""
        // This runs last, so search is already cleared when onChatClick gets the id.
        onChatClick(chat.id)
    }
}
