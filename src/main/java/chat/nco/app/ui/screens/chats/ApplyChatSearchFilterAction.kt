/*
 * Zero-argument action that applies the filter fid to the shared in-chat search state.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class ApplyChatSearchFilterAction(
    private val fid: String,
    private val inChatSearchFilter: MutableState<String>,
    private val currentSearchMatchIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        inChatSearchFilter.value = fid
        // Restarts match navigation at the first result of the new filter.
        currentSearchMatchIndex.value = 0
    }
}
