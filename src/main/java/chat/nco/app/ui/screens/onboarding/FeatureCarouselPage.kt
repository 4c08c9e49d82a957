package chat.nco.app.ui.screens.onboarding

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A single page in the feature carousel on the onboarding screen.
 */
internal data class FeatureCarouselPage(
    val titleRes: Int,
    val subtitleRes: Int,
    val descriptionRes: Int,
    val badgeRes: Int?,
    val icon: ImageVector,
    val accentColor: Color,
)
