/*
 * Click callback that resets the shared search query to an empty string.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class ClearQueryHandler(
    private val searchQuery: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        searchQuery.value = ""
    }
}
