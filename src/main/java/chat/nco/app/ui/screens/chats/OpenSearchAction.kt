/*
 * Returns a handler that only sets isSearchActive to true, opening search.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

fun openSearchAction(isSearchActive: MutableState<Boolean>): () -> Unit = {
    isSearchActive.value = true
}
