package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.pager.PagerState

/**
 * One-shot helper that animates the carousel forward by a single page.
 *
 * @property pagerState The carousel pager state to advance.
 */
private class PageAdvance(private val pagerState: PagerState) {

  /** Animates the pager to the page after the current one. */
  suspend fun advance() {
    // Suspends until the scroll animation finishes, so it must run inside a coroutine.
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
  }
}
