/*
 * Serves as the content lambda of a lazy list and emits one ChatListItemContent per chat, handing
 * every row the same selection list.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.nco.app.data.models.ChatSummary

/**
 * Fills the chat list with one selectable row per chat.
 */
internal class ChatListItemsBuilder(
    private val chats: State<List<ChatSummary>>,
    private val selectedChatIds: SnapshotStateList<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScopeParameter: LazyListScope) {
        // The list is read once here, so the item count and every row's index refer to the same
        // list.
        val chatItems = chats.value
        lazyListScopeParameter.items(
            count = chatItems.size,
            itemContent = { index ->
                ChatListItemContent(chatItems, selectedChatIds, index)
            },
        )
    }
}
