package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.R

/** Animates the carousel back by one page (system Back after the first page). */
internal suspend fun scrollToPreviousPage(pagerState: PagerState) {
  pagerState.animateScrollToPage(pagerState.currentPage - 1)
}

/** Two soft glows behind the carousel: blue at the top left, purple at the bottom right. */
internal fun DrawScope.backdropDrawing() {
  val radius = size.minDimension * 0.6f
  drawCircle(
    brush = Brush.radialGradient(
      colors = listOf(BrandElectricBlue.copy(alpha = 0.18f), Color.Transparent),
      center = Offset(0f, 0f),
      radius = radius
    ),
    radius = radius,
    center = Offset(0f, 0f)
  )
  drawCircle(
    brush = Brush.radialGradient(
      colors = listOf(BrandPurple.copy(alpha = 0.16f), Color.Transparent),
      center = Offset(size.width, size.height),
      radius = radius
    ),
    radius = radius,
    center = Offset(size.width, size.height)
  )
}

/** The app logo inside the header's round badge. */
@Composable
internal fun logoContent() {
  Image(
    painter = painterResource(id = R.drawable.ic_gappora_logo),
    contentDescription = null,
    modifier = Modifier.fillMaxSize().padding(4.dp)
  )
}

/** Label of the header's skip button. */
@Composable
internal fun RowScope.textButtonLabel() {
  Text(text = "Skip", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
}

/** The badge text of a page (only called for pages that have one). */
@Composable
internal fun FeatureBadge(page: FeatureCarouselPage) {
  Text(
    text = stringResource(page.badgeRes ?: return),
    modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
    color = page.accentColor,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.labelSmall
  )
}
