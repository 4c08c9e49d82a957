/*
 * Composable that works out which messages match the in-chat search and hands their positions to
 * ChatSearchResults inside a rounded surface. Messages are first deduplicated by id. Each one is
 * then checked against the selected filter and the query text, and the positions that pass become
 * matchedIndices. Query and filter are read from shared MutableState, so a write to either reruns
 * the matching. The match index, scope, list state and visibility flag are passed through
 * unchanged.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.data.models.MessageType
import chat.nco.app.ui.theme.SlateSurfaceVariant
import kotlinx.coroutines.CoroutineScope

internal class ChatSearchContent(
    private val messageList: List<ChatMessage>,
    private val inChatSearchQuery: MutableState<String>,
    private val inChatSearchFilter: MutableState<String>,
    private val currentSearchMatchIndex: MutableState<Int>,
    private val chatScope: CoroutineScope,
    private val chatListState: LazyListState,
    private val showInChatSearch: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // distinctBy keeps the first message for each id, so matchedIndices point into this list,
        // not messageList. It is recomputed only when messageList changes.
        val distinctMsgs = remember(messageList) { messageList.distinctBy { msg -> msg.id } }
        val query = inChatSearchQuery.value
        val filter = inChatSearchFilter.value
        // Indices of messages that pass both the active filter and the search query
        val matchedIndices = remember(distinctMsgs, query, filter) {
            // With a blank query and filter ALL the result is empty, not every message. Any
            // unrecognised filter string behaves like ALL for matching. Example: filter MEDIA with
            // a blank query yields the indices of every IMAGE or VIDEO message.
            if (query.isBlank() && filter == "ALL") emptyList()
            else distinctMsgs.mapIndexedNotNull { idx, msg ->
                val matchFilter = when(filter) {
                    "MEDIA" -> msg.messageType == MessageType.IMAGE || msg.messageType == MessageType.VIDEO
                    "DOCS" -> msg.messageType == MessageType.DOCUMENT
                    "LINKS" -> msg.text.contains("http://", ignoreCase = true) || msg.text.contains("https://", ignoreCase = true)
                    "STARRED" -> msg.isStarred
                    else -> true
                }
                // A blank query matches everything. Otherwise a case-insensitive substring hit in
                // the text, the sender name or a non-null mediaName counts.
                val matchQuery = query.isBlank() || msg.text.contains(query, ignoreCase = true)
                        || msg.senderName.contains(query, ignoreCase = true)
                        || (msg.mediaName?.contains(query, ignoreCase = true) == true)
                if (matchFilter && matchQuery) idx else null
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            shape = RoundedCornerShape(12.dp),
            color = SlateSurfaceVariant
        ) {
            ChatSearchResults(
                matchedIndices,
                inChatSearchQuery,
                currentSearchMatchIndex,
                chatScope,
                chatListState,
                inChatSearchFilter,
                showInChatSearch
            )
        }
    }
}
