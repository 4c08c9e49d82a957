/*
 * Maps a pager page index to the screen shown on that page, handing each screen only the callbacks
 * it uses. The indices match the navigation bar items from 0 to 3 and the page count of 4.
 */
package chat.nco.app.ui.screens.main

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import chat.nco.app.ui.screens.chats.ChatsScreen
import chat.nco.app.ui.screens.communities.CommunitiesScreen
import chat.nco.app.ui.screens.status.StatusScreen

// Content of one pager page; pages outside 0..3 show nothing.
@Composable
internal fun PagerScope.MainScreenPagerContent(
    page: Int,
    onChatClick: (String) -> Unit,
    onSettingsClick: () -> Unit,
    onProfileClick: () -> Unit,
    onLockedChatsClick: () -> Unit,
    onLinkedDevicesClick: () -> Unit,
    onStatusClick: (String) -> Unit,
    onChannelClick: (String) -> Unit,
    onVoiceCallClick: (String) -> Unit,
    onVideoCallClick: (String) -> Unit
) {
    when (page) {
        0 -> ChatsScreen(
            onChatClick = onChatClick,
            onSettingsClick = onSettingsClick,
            onProfileClick = onProfileClick,
            onLockedChatsClick = onLockedChatsClick,
            onLinkedDevicesClick = onLinkedDevicesClick
        )

        1 -> StatusScreen(onStatusClick = onStatusClick, onChannelClick = onChannelClick)
        // The communities screen reuses onChatClick, so opening a community goes through the same
        // String callback as opening a chat.
        2 -> CommunitiesScreen(onCommunityClick = onChatClick)
        // The callbacks are passed by position, voice first and then video, so swapping the order
        // would swap the two call actions.
        3 -> CallsTabContent(onVoiceCallClick, onVideoCallClick)
    }
}
