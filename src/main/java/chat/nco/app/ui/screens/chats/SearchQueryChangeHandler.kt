/*
 * Value-change callback that writes each edited text directly into the shared search query state.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class SearchQueryChangeHandler(
    private val searchQuery: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
