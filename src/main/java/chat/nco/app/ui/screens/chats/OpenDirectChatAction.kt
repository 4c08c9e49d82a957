/*
 * Closes the contact selection sheet and opens the direct-chat dialog in one call, usable as a
 * plain () -> Unit callback.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

class OpenDirectChatAction(
    private val showSelectContactSheet: MutableState<Boolean>,
    private val showDirectChatDialog: MutableState<Boolean>
) : () -> Unit {
                            override fun invoke() {
        showSelectContactSheet.value = false
        showDirectChatDialog.value = true
        }
}
