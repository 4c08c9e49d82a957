/*
 * Click handler for the onboarding pager: on the last page it finishes the carousel, and otherwise
 * it scrolls one page forward.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isLastPage is fixed when the instance is built, so the handler reflects the page it was created
 * for.
 */
class PagerAdvanceAction(
  private val isLastPage: Boolean,
  private val completeCarousel: () -> Unit,
  private val coroutineScope: CoroutineScope,
  private val pagerState: PagerState,
) : () -> Unit {
  override fun invoke() {
    if (isLastPage) {
      completeCarousel()
    } else {
      // The scroll animation suspends, so it launches in the given scope; from page 2 it targets
      // page 3.
      coroutineScope.launch {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
      }
    }
  }
}
