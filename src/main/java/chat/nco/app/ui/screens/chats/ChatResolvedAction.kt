/*
 * Runs when a direct chat has resolved: it clears the resolving flag, closes search and empties
 * the query, then opens the chat by its real conversation id.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class ChatResolvedAction(
    private val onChatClick: (String) -> Unit,
    private val isResolvingChatDelegate: MutableState<Boolean>,
    private val isSearchActiveDelegate: MutableState<Boolean>,
    private val searchQueryDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(realConvId: String) {
        isResolvingChatDelegate.value = false
        isSearchActiveDelegate.value = false
        searchQueryDelegate.value = ""
        onChatClick(realConvId)
    }
}
