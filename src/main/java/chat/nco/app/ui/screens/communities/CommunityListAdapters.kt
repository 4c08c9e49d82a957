package chat.nco.app.ui.screens.communities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.models.Community
import chat.nco.app.data.repository.DemoDataRepository

// The names CommunitiesLazyListContent and the community actions call, over the parts and
// repository calls that do the work.

/** The "create a community" card heading the list. */
@Composable
internal fun LazyItemScope.CommunitiesHeaderItem(cardBg: Color, showCreateDialog: MutableState<Boolean>, primaryTextColor: Color, secondaryTextColor: Color) =
    CommunityItemCardContent(cardBg, showCreateDialog, primaryTextColor, secondaryTextColor)(this)

/** The "JOINED COMMUNITIES (n)" header. */
@Composable
internal fun LazyItemScope.CommunitiesListItems(communities: State<List<Community>>) = JoinedCommunitiesHeader(communities)(this)

/** One community's card, drawn by the index-based CommunityItemsContent. */
@Composable
internal fun LazyItemScope.CommunityListEntry(
    community: Community,
    isLight: Boolean,
    cardBg: Color,
    cardVariantBg: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onChatClick: (String) -> Unit,
    chats: State<List<ChatSummary>>,
    activeCommunityForShare: MutableState<Community?>,
    activeCommunityForAddMember: MutableState<Community?>,
    activeCommunityIdForGroup: MutableState<String?>,
    showAddGroupDialog: MutableState<Boolean>,
) = CommunityItemsContent(
    listOf(community), isLight, cardBg, cardVariantBg, primaryTextColor, secondaryTextColor, dividerColor, onChatClick,
    chats, activeCommunityForShare, activeCommunityForAddMember, activeCommunityIdForGroup, showAddGroupDialog
)(this, 0)

/** createCommunity as the create dialog calls it: a name and the groups to start with. */
internal fun DemoDataRepository.createCommunity(
    name: String,
    members: List<String>,
    description: String,
    onResult: (Boolean, String?) -> Unit
): String = createCommunity(title = name, groupIds = members, description = description, onResult = onResult)

/** addGroupToCommunity as the add-group dialog calls it: a new group by its title. */
internal fun DemoDataRepository.addGroupToCommunity(
    communityId: String,
    title: String,
    onResult: (Boolean, String?) -> Unit
): String = addGroupToCommunity(communityId = communityId, groupTitle = title, onResult = onResult)
