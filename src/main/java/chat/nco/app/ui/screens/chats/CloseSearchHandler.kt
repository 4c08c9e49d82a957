/*
 * Click callback that leaves search mode and empties the query in one step, so search reopens with
 * an empty field.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class CloseSearchHandler(
    private val isSearchActive: MutableState<Boolean>,
    private val searchQuery: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        isSearchActive.value = false
        searchQuery.value = ""
    }
}
