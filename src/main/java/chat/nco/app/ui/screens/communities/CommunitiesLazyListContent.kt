/*
 * Describes the communities screen's lazy list as a LazyListScope lambda that runs only when a
 * lazy list applies it. It adds a header item, then one item handed the whole communities State,
 * then one CommunityListEntry per community keyed by its id. Ids must be unique, since lazy lists
 * reject duplicate keys, and stable keys let rows keep their state when the list changes. The
 * MutableState holders pass through unchanged, so entries and the caller share the same state.
 */
package chat.nco.app.ui.screens.communities

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.Community

internal fun CommunitiesLazyListContent(
    cardBg: Color,
    showCreateDialog: MutableState<Boolean>,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    communities: State<List<Community>>,
    isLight: Boolean,
    cardVariantBg: Color,
    dividerColor: Color,
    onChatClick: (String) -> Unit,
    chats: State<List<ChatSummary>>,
    activeCommunityForShare: MutableState<Community?>,
    activeCommunityForAddMember: MutableState<Community?>,
    activeCommunityIdForGroup: MutableState<String?>,
    showAddGroupDialog: MutableState<Boolean>,
): LazyListScope.() -> Unit =
    {
        item {
            CommunitiesHeaderItem(cardBg, showCreateDialog, primaryTextColor, secondaryTextColor)
        }
        item {
            CommunitiesListItems(communities)
        }

        items(communities.value, key = { it.id }) { community ->
            CommunityListEntry(
                community,
                isLight,
                cardBg,
                cardVariantBg,
                primaryTextColor,
                secondaryTextColor,
                dividerColor,
                onChatClick,
                chats,
                activeCommunityForShare,
                activeCommunityForAddMember,
                activeCommunityIdForGroup,
                showAddGroupDialog,
            )
        }
    }
