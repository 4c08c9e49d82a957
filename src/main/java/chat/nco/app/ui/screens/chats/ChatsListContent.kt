/*
 * Adds the chat list to a lazy list: an optional clickable header card for locked chats, then one
 * row per chat. A row's click either toggles its chat in the caller's selectedChatIds state while
 * in selection mode or passes the chat id to onChatClick. The row's select action always toggles.
 * Because that selection state belongs to the caller, each toggle recomposes every row that reads
 * it.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.ui.theme.GapporaLightSurface
import chat.nco.app.ui.theme.SlateSurface

internal fun LazyListScope.ChatsListContent(
    filteredChats: List<ChatSummary>,
    lockedChatIds: State<Set<String>>,
    isSearchActive: MutableState<Boolean>,
    selectedFilter: MutableState<String>,
    initiateLockedChatsAuthentication: () -> Unit,
    currentTheme: State<AppThemeMode>,
    isSelectionMode: Boolean,
    onChatClick: (String) -> Unit,
    selectedChatIds: MutableState<Set<String>>
) {
    // The header appears only when at least one chat is locked, search is inactive and the filter
    // is exactly "All".
    if (lockedChatIds.value.isNotEmpty() && !isSearchActive.value && selectedFilter.value == "All") {
        item(key = "locked_chats_folder_header") {
            val initiateLockedChatsAuthenticationAction = remember(initiateLockedChatsAuthentication) { { initiateLockedChatsAuthentication() } }
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp)
                    .clickable(onClick = initiateLockedChatsAuthenticationAction),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) GapporaLightSurface else SlateSurface
                )
            ) {
                LockedChatsFolderHeaderContent(currentTheme, lockedChatIds)
            }
        }
    }
    // Ids are used as item keys, which a lazy list requires to be unique, so duplicates are
    // dropped and the first occurrence is kept. For example, ids a, b, a give rows a and b.
    val distinctChats = filteredChats.distinctBy { it.id }
    items(distinctChats, key = { it.id }, contentType = { null }) { chat ->
        val isSelected = selectedChatIds.value.contains(chat.id)
        // isSelected is a remember key so the lambda is rebuilt after each toggle. Otherwise it
        // would keep the old flag and toggle the wrong way.
        val onClickAction = remember(isSelectionMode, isSelected, chat, onChatClick) {
            {
                if (isSelectionMode) {
                    // A new set is assigned rather than mutated so the state change is observed.
                    // For example, with {a}, tapping a gives {} and tapping b gives {a, b}.
                    selectedChatIds.value = if (isSelected) selectedChatIds.value - chat.id else selectedChatIds.value + chat.id
                } else {
                    onChatClick(chat.id)
                }
            }
        }
        val onSelectChatAction = remember(isSelected, chat) {
            {
                selectedChatIds.value = if (isSelected) selectedChatIds.value - chat.id else selectedChatIds.value + chat.id
            }
        }
        ChatItemRow(
            chat = chat,
            isSelected = isSelected,
            isSelectionMode = isSelectionMode,
            onClick = onClickAction,
            onSelect = onSelectChatAction
        )
    }
}
