/*
 * Renders the community at a given index as a CommunityCard and wires the card's three action
 * callbacks to shared screen state. The share and add-member actions store the whole community in
 * their MutableState. The group action stores only the id and also raises showAddGroupDialog.
 */
package chat.nco.app.ui.screens.communities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.Community

internal class CommunityItemsContent(
    private val items: List<Community>,
    private val isLight: Boolean,
    private val cardBg: Color,
    private val cardVariantBg: Color,
    private val primaryTextColor: Color,
    private val secondaryTextColor: Color,
    private val dividerColor: Color,
    private val onChatClick: (String) -> Unit,
    private val chats: State<List<ChatSummary>>,
    private val activeCommunityForShare: MutableState<Community?>,
    private val activeCommunityForAddMember: MutableState<Community?>,
    private val activeCommunityIdForGroup: MutableState<String?>,
    private val showAddGroupDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is out of range, so the item count given to the lazy
        // list must match items.size.
        val comm = items[index]
        // chats.value is read here, so the card recomposes when the chat list changes.
        CommunityCard(
            comm,
            chats.value,
            isLight,
            cardBg,
            cardVariantBg,
            primaryTextColor,
            secondaryTextColor,
            dividerColor,
            onChatClick,
            { activeCommunityForShare.value = comm },
            { activeCommunityForAddMember.value = comm },
            { activeCommunityIdForGroup.value = comm.id; showAddGroupDialog.value = true }
        )
    }
}
