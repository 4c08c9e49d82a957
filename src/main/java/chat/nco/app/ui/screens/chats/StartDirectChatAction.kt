/*
 * Starts a direct chat from the search query: it picks the number to use, marks the screen as
 * resolving, then asks the repository to start the chat, passing a ChatResolvedAction that clears
 * that state and opens the chat.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

import chat.nco.app.data.repository.DemoDataRepository

internal class StartDirectChatAction(
    private val digits: String,
    private val searchQueryDelegate: MutableState<String>,
    private val isResolvingChatDelegate: MutableState<Boolean>,
    private val onChatClick: (String) -> Unit,
    private val isSearchActiveDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A bare 10-digit number without a leading "+" gets the +91 country code.
        val cleanTarget = if (digits.length == 10 && !searchQueryDelegate.value.startsWith("+")) "+91 $digits" else searchQueryDelegate.value.trim()
        isResolvingChatDelegate.value = true
        DemoDataRepository.startNewDirectChatAsync(contactName = "", phoneNumber = cleanTarget, requireInvitation = true, onReady = ChatResolvedAction(onChatClick, isResolvingChatDelegate, isSearchActiveDelegate, searchQueryDelegate))
    }
}
