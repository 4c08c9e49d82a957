/*
 * Builds the group-info screen as content for a lazy list: when invoked with a LazyListScope it
 * appends, in order, a header, a removed-or-left notice when that applies, an action row, a group
 * info block, the member section, then exit and delete rows. The dialog flags and selections are
 * MutableState values owned by the caller. This class only reads them or sets them from click
 * handlers, so the caller's dialogs react to those writes. Which rows appear depends on isRemoved,
 * isLeft and isAdmin, and on the values of groupDetails and isLoading read when the lambda runs.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.data.net.GroupDetails
import chat.nco.app.data.net.GroupMember
import chat.nco.app.ui.theme.SlateDivider

internal class GroupInfoListContent(
    private val isRemoved: Boolean,
    private val isLeft: Boolean,
    private val isAdmin: Boolean,
    private val currentChat: ChatSummary?,
    private val groupDetails: MutableState<GroupDetails?>,
    private val groupId: String,
    private val lockedChatIds: State<Set<String>>,
    private val context: Context,
    private val selectedMemberUserIds: MutableState<Set<String>>,
    private val showAddMemberDialog: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val currentUserId: String,
    private val selectedMemberForAction: MutableState<GroupMember?>,
    private val showMemberActionDialog: MutableState<Boolean>,
    private val showLeaveConfirmDialog: MutableState<Boolean>,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        scope.item { GroupInfoItem(this, currentChat, groupDetails) }

        // The notice is added only for a user who is no longer an active member, and isRemoved is
        // passed to tell the two cases apart.
        if (isRemoved || isLeft) {
            scope.groupInfoItemContent(isRemoved)
        }

        scope.item {
            actionRow(groupId, lockedChatIds, context)
        }

        scope.item {
            with(GroupInfoLazyItem(
                currentChat, isRemoved, isLeft, groupDetails, groupId, context,
                selectedMemberUserIds, showAddMemberDialog,
            )) { invoke() }
        }

        // A null groupDetails counts as no members, so until details arrive isLoading alone
        // decides: true gives the loading row, false the empty row.
        val members = groupDetails.value?.members ?: emptyList()
        if (members.isEmpty() && isLoading.value) {
            scope.item { membersLoadingItem() }
        } else if (members.isEmpty()) {
            scope.item { emptyMembersItem() }
        } else {
            // With key = null, rows are identified by index, so remember(m) below is what rebuilds
            // a row's click handler when a different member lands at that index.
            scope.items(
                members.size,
                key = null,
                itemContent = { index ->
                    val m = members[index]
                    val isAdminMember = m.role == "admin"
                    val isSelf = m.userId == currentUserId
                    val isRemovedMember = m.status == "removed"
                    val isLeftMember = m.status == "left"
                    // Only an active admin can act on other active members
                    val canManage = isAdmin && !isRemoved && !isLeft && !isSelf && !isRemovedMember && !isLeftMember
                    val onMemberClick = remember(m) {
                        {
                            // Both values are written in the same click, so whenever this handler
                            // turns showMemberActionDialog on, selectedMemberForAction already
                            // holds the clicked member.
                            selectedMemberForAction.value = m
                            showMemberActionDialog.value = true
                        }
                    }
                    Surface(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = canManage, onClick = onMemberClick),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        memberTileItem(
                            isAdminMember, isRemovedMember, isLeftMember, m, isSelf,
                        )
                    }
                    HorizontalDivider(color = SlateDivider.copy(alpha = 0.4f))
                },
            )
        }

        // The exit row is shown only while the user is neither removed nor left.
        if (!isRemoved && !isLeft) {
            scope.item { ExitGroupItem(showLeaveConfirmDialog)(this) }
        }

        // Unlike the exit row, this condition does not check isLeft, so an admin with isLeft true
        // and isRemoved false still gets the delete row.
        if (isAdmin && !isRemoved) {
            scope.item {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    DeleteGroupContent(showDeleteConfirmDialog)()
                }
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}
