/*
 * Wraps hiding the select-contact sheet as a no-argument function object that clears the shared
 * flag on each call.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class ChatsScreenSelectContactSheetDismiss(private val showSelectContactSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSelectContactSheet.value = false
    }
}
