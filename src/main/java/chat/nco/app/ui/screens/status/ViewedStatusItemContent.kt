package chat.nco.app.ui.screens.status

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import chat.nco.app.data.models.UserStatusStory

/**
 * Draws the row at one index of items, always with isSeen true.
 */
internal class ViewedStatusItemContent(
  private val items: List<Pair<UserStatusStory, Int>>,
  private val primaryTextColor: Color,
  private val secondaryTextColor: Color,
  private val onStatusClick: (UserStatusStory) -> Unit,
) {
  /**
   * onStatusClick is remembered on both handler and status, onMuteToggle on status alone, so each is rebuilt
   * only when its keys change.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val (status, unreadCount) = items[index]
    // The fourth parameter of StatusRowItem is left at its default
    StatusRowItem(
      story = status,
      storyCount = unreadCount,
      isSeen = true,
      primaryTextColor = primaryTextColor,
      secondaryTextColor = secondaryTextColor,
      onStatusClick = remember(onStatusClick, status) { { onStatusClick(status) } },
      onMuteToggle = remember(status) { MuteStoryAction(status) },
    )
  }
}
