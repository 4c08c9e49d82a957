/*
 * Renders the body of one onboarding carousel page. The class holds the full page list. The
 * Content extension runs with PagerScope as its receiver for a given page index. It looks up that
 * page and draws a circular icon orb, an optional badge, the title, the subtitle and the
 * description in a centered column. Colors mix the page's accent with shared brand colors, and all
 * text is resolved from string resources during composition.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Body of one feature-carousel page: an icon orb, an optional badge,
 * the title, a cyan subtitle, and the description.
 *
 * @property pages The full ordered carousel list.
 */
internal class FeatureCarouselPageContent(
  private val pages: List<FeatureCarouselPage>,
) {

  /**
   * Lays out the orb, badge, title, subtitle, and description for the page at
   * [pageIndex], centered in a vertically scrolling column.
   *
   * @param pageIndex Zero-based index into [pages].
   */
  @Composable
  fun PagerScope.Content(pageIndex: Int) {
    // The index must lie in 0 until pages.size, or the list lookup throws
    // IndexOutOfBoundsException.
    val page = pages[pageIndex]
    // The vertical scroll lets content taller than the pager area scroll rather than be clipped,
    // for example on small screens or with large font scales.
    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(vertical = 12.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Clipping to the circle before drawing the background keeps the radial fill round; the
      // gradient fades from the page accent through navy to transparent at the edge.
      Box(
        modifier = Modifier
          .size(200.dp)
          .clip(CircleShape)
          .background(
            Brush.radialGradient(
              colors = listOf(
                page.accentColor.copy(alpha = 0.25f),
                BrandNavyBlue.copy(alpha = 0.4f),
                Color.Transparent
              )
            )
          )
          .border(
            width = 1.5.dp,
            brush = Brush.linearGradient(
              colors = listOf(page.accentColor.copy(alpha = 0.8f), BrandPurple.copy(alpha = 0.3f))
            ),
            shape = CircleShape
          ),
        contentAlignment = Alignment.Center
      ) {
        // The content description is null because the icon is decorative and the title text below
        // carries the meaning.
        Icon(
          imageVector = page.icon,
          contentDescription = null,
          modifier = Modifier.size(76.dp),
          tint = page.accentColor
        )
      }
      Spacer(Modifier.height(28.dp))
      // With a badge, its 14dp bottom padding separates it from the title; without one, a 6dp
      // spacer keeps a smaller gap.
      if (page.badgeRes != null) {
        Surface(
          modifier = Modifier.padding(bottom = 14.dp),
          shape = RoundedCornerShape(20.dp),
          color = BrandNavyBlue.copy(alpha = 0.7f),
          border = BorderStroke(1.dp, page.accentColor.copy(alpha = 0.6f))
        ) {
          FeatureBadge(page)
        }
      } else {
        Spacer(Modifier.height(6.dp))
      }
      Text(
        text = stringResource(page.titleRes),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineMedium
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text = stringResource(page.subtitleRes),
        color = BrandCyan,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleSmall
      )
      Spacer(Modifier.height(14.dp))
      // The extra 16dp horizontal padding insets the description further than the title and
      // subtitle, so long paragraphs wrap narrower.
      Text(
        text = stringResource(page.descriptionRes),
        modifier = Modifier.padding(horizontal = 16.dp),
        color = BrandMutedText,
        textAlign = TextAlign.Center,
        lineHeight = 22.sp,
        style = MaterialTheme.typography.bodyMedium
      )
    }
  }
}
