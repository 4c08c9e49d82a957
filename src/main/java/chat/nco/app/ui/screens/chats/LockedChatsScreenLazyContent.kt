/*
 * Fills a lazy list with a header and then either one empty-state item or one row per locked chat.
 * The class is itself a LazyListScope builder function, so an instance can be passed wherever such
 * a lambda is expected.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import chat.nco.app.data.models.ChatSummary

internal class LockedChatsScreenLazyContent(
    private val lockedChats: List<ChatSummary>,
    private val cardBg: Color,
    private val primaryTextColor: Color,
    private val secondaryTextColor: Color,
    private val isLight: Boolean,
    private val onChatClick: (String) -> Unit,
    private val context: Context
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item { LockedChatsHeader(cardBg, primaryTextColor, secondaryTextColor) }
        // With no locked chats, the list holds exactly two items: the header and the empty-state
        // content.
        if (lockedChats.isEmpty()) {
            scope.item { with(LockedChatsItemContent(secondaryTextColor, primaryTextColor)) { Content() } }
        } else {
            val chats = lockedChats
            // Each row's key is derived from the chat at that index rather than from its position.
            scope.items(
                count = chats.size,
                key = { ChatIdKey(chats[it]) }
            ) { idx ->
                val chat = chats[idx]
                // The click action is rebuilt only when the callback or the chat changes, so
                // recompositions otherwise reuse the same object.
                val onClick = remember(onChatClick, chat) { ChatClickAction(onChatClick, chat) }
                LockedChatItemRow(
                    chat = chat,
                    isLight = isLight,
                    cardBg = cardBg,
                    primaryTextColor = primaryTextColor,
                    secondaryTextColor = secondaryTextColor,
                    onClick = onClick,
                    onUnlock = ChatUnlockAction(chat, context)
                )
            }
        }
    }
}
