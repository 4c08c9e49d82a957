/*
 * Returns a handler that sets showTopMenu to true; it never closes the menu.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

fun openTopMenuAction(showTopMenu: MutableState<Boolean>): () -> Unit = {
    showTopMenu.value = true
}
