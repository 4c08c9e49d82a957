/*
 * Callable object that, when invoked, closes search and opens the direct-chat dialog by writing
 * both shared Compose states.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class CloseSearchAndShowDirectChat(
    private val isSearchActive: MutableState<Boolean>,
    private val showDirectChatDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isSearchActive.value = false
        showDirectChatDialog.value = true
    }
}
