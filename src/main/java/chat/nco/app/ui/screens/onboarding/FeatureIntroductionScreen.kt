/*
 * Shows a five-page onboarding carousel in a horizontal pager, with a brand header, indicator dots
 * and a bottom action button, and calls onFinish when the user completes it. The remembered pages
 * list sets the page count, the number of dots and which page counts as last.
 * pagerState.currentPage then decides whether back presses are intercepted, whether the skip
 * button appears and how the action button is styled. isNavigating is shared by completeCarousel
 * and the action button's enabled flag, so onFinish runs at most once while this state stays
 * remembered.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.R
import kotlinx.coroutines.launch

/**
 * Private colours are used only in this file; the internal ones are visible to the rest of the
 * module.
 */
private val BrandDeepNavy = Color(0xFF071633)

internal val BrandNavyBlue = Color(0xFF0B2464)

internal val BrandElectricBlue = Color(0xFF0A84FF)

internal val BrandPurple = Color(0xFF7A3CFF)

internal val BrandCyan = Color(0xFF00C6FF)

internal val BrandMutedText = Color(0xFF94A3B8)

private val BrandSurfaceCard = Color(0xFF0D1E45)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FeatureIntroductionScreen(onFinish: () -> Unit) {
  // The scope is tied to this composition, so pager scrolls started from it are cancelled when the
  // screen leaves composition; it serves both the back handler and the action button.
  val coroutineScope = rememberCoroutineScope()
  // Set to true on the first completion and never reset here, so the action button stays disabled
  // from then on.
  var isNavigating by remember { mutableStateOf(false) }

  // With no keys, remember builds the list once for this composition. The fifth page passes
  // badgeRes = null, so the page content must handle a missing badge.
  val pages = remember {
    listOf(
      FeatureCarouselPage(
        titleRes = R.string.carousel_page1_title,
        subtitleRes = R.string.carousel_page1_subtitle,
        descriptionRes = R.string.carousel_page1_desc,
        badgeRes = R.string.carousel_page1_badge,
        icon = Icons.Default.ChatBubble,
        accentColor = BrandCyan
      ),
      FeatureCarouselPage(
        titleRes = R.string.carousel_page2_title,
        subtitleRes = R.string.carousel_page2_subtitle,
        descriptionRes = R.string.carousel_page2_desc,
        badgeRes = R.string.carousel_page2_badge,
        icon = Icons.Default.Translate,
        accentColor = BrandPurple
      ),
      FeatureCarouselPage(
        titleRes = R.string.carousel_page3_title,
        subtitleRes = R.string.carousel_page3_subtitle,
        descriptionRes = R.string.carousel_page3_desc,
        badgeRes = R.string.carousel_page3_badge,
        icon = Icons.Default.Videocam,
        accentColor = BrandElectricBlue
      ),
      FeatureCarouselPage(
        titleRes = R.string.carousel_page4_title,
        subtitleRes = R.string.carousel_page4_subtitle,
        descriptionRes = R.string.carousel_page4_desc,
        badgeRes = R.string.carousel_page4_badge,
        icon = Icons.Default.WifiTethering,
        accentColor = BrandCyan
      ),
      FeatureCarouselPage(
        titleRes = R.string.carousel_page5_title,
        subtitleRes = R.string.carousel_page5_subtitle,
        descriptionRes = R.string.carousel_page5_desc,
        badgeRes = null,
        icon = Icons.Default.Public,
        accentColor = BrandElectricBlue
      )
    )
  }

  // The lambda reads pages.size, which is 5, so valid page indices are 0 to 4.
  val pagerState = rememberPagerState(pageCount = { pages.size })

  // Back is intercepted only after the first page. On index 2, for example, a back press launches
  // scrollToPreviousPage. On index 0 the handler is disabled and the back press passes to the next
  // handler.
  BackHandler(enabled = pagerState.currentPage > 0) {
    coroutineScope.launch {
      scrollToPreviousPage(pagerState)
    }
  }

  // Guards against finishing more than once
  val completeCarousel = remember(onFinish) {
    {
      // The flag is checked and set before onFinish is called. A skip tap followed by a button
      // tap, or two quick taps, reach onFinish only once because the second call sees true and
      // returns.
      if (!isNavigating) {
        isNavigating = true
        onFinish()
      }
    }
  }

  // The Scaffold padding is applied before the background, so the gradient covers only the padded
  // area and the container colour fills the insets.
  Scaffold(containerColor = BrandDeepNavy) { paddingValues ->
    Box(
      modifier =
        Modifier
          .fillMaxSize()
          .padding(paddingValues)
          .background(
            Brush.verticalGradient(
              colors =
                listOf(
                  BrandDeepNavy,
                  BrandNavyBlue.copy(alpha = 0.85f),
                  BrandDeepNavy
                )
            )
          ),
      contentAlignment = Alignment.TopStart,
    ) {
      // Backdrop Canvas decorative gradients
      Canvas(modifier = Modifier.fillMaxSize()) {
        // The Canvas is the first child of the Box, so its drawing sits behind the Column that
        // follows it.
        backdropDrawing()
      }

      // SpaceBetween pins the header to the top and the controls to the bottom. The pager's
      // weight(1f) then takes all the height left between them.
      Column(
        modifier =
          Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
      ) {
        // Top logo & skip header row
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // Groups the circular logo badge with the wordmark so the outer row can push the skip
          // control to the opposite edge.
          Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
              modifier = Modifier.size(32.dp),
              shape = CircleShape,
              color = BrandNavyBlue,
              border = BorderStroke(1.dp, BrandElectricBlue.copy(alpha = 0.5f))
            ) {
              logoContent()
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
              text = "NORVEX",
              color = Color.White,
              fontWeight = FontWeight.ExtraBold,
              letterSpacing = 1.2.sp,
              style = MaterialTheme.typography.titleMedium
            )
          }

          // With five pages the skip button is shown on indices 0 to 3. It goes through
          // completeCarousel, so it shares the single-completion guard.
          if (pagerState.currentPage < pages.size - 1) {
            TextButton(
              onClick = { completeCarousel() },
              colors = ButtonDefaults.textButtonColors(contentColor = BrandMutedText)
            ) {
              textButtonLabel()
            }
          } else {
            Spacer(modifier = Modifier.size(48.dp)) // buffer balance
          }
        }

        // Swipeable pager
        HorizontalPager(
          state = pagerState,
          modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
        ) { page ->
          with(FeatureCarouselPageContent(pages)) { Content(page) }
        }

        // Pager Indicator Dots & Action Button
        Column(
          modifier = Modifier.fillMaxWidth(),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.Top
        ) {
          // This row holds one indicator per page, with 24dp of space below it before the button.
          Row(
            modifier = Modifier.padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
          ) {
            // The selected dot becomes a 24dp pill and the others stay 8dp wide. The 4dp corner
            // radius is half the 8dp height, so unselected dots render as circles.
            repeat(pages.size) { index ->
              val isSelected = pagerState.currentPage == index
              val dotColor = if (isSelected) {
                Brush.horizontalGradient(colors = listOf(BrandElectricBlue, BrandCyan))
              } else {
                Brush.horizontalGradient(colors = listOf(Color(0xFF334155), Color(0xFF1E293B)))
              }
              // clip comes before background so the gradient is cut to the rounded shape; in the
              // reverse order it would fill the full rectangle.
              Box(
                modifier = Modifier
                  .padding(horizontal = 4.dp)
                  .height(8.dp)
                  .width(if (isSelected) 24.dp else 8.dp)
                  .clip(RoundedCornerShape(4.dp))
                  .background(brush = dotColor)
              )
            }
          }

          // This is recomputed on every recomposition from currentPage. It drives the button's
          // colour, border, label and the action passed to PagerAdvanceAction.
          val isLastPage = pagerState.currentPage == pages.size - 1
          // The click builds a PagerAdvanceAction from the current isLastPage, completeCarousel,
          // scope and pager state and invokes it at once. The button is disabled once isNavigating
          // turns true.
          Button(
            onClick = {
              PagerAdvanceAction(isLastPage, completeCarousel, coroutineScope, pagerState)()
            },
            modifier = Modifier
              .fillMaxWidth()
              .height(54.dp),
            enabled = !isNavigating,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
              containerColor = if (isLastPage) BrandElectricBlue else BrandNavyBlue
            ),
            border = BorderStroke(
              1.dp,
              if (isLastPage) BrandCyan else BrandElectricBlue.copy(alpha = 0.5f)
            )
          ) {
            // The label follows the same isLastPage value as the click action, so text and
            // behaviour switch together when the last page is reached.
            NextButtonLabel(isLastPage)
          }

          // Leaves a small gap under the button at the bottom of the screen.
          Spacer(modifier = Modifier.height(10.dp))
        }
      }
    }
  }
}
