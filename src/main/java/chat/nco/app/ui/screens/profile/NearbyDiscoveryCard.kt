/*
 * Draws the nearby-discovery card as a full-width rounded Card whose border follows the privacy
 * flag, and hands the flag and text colors to NearbyDiscoveryCardContent for the body. Because
 * privacyNearbyDiscovery is read during composition, a change to that State recomposes the card
 * and swaps the border color.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import chat.nco.app.ui.theme.GapporaConnectivityCyan

internal class NearbyDiscoveryCard(
    private val cardBg: Color,
    private val privacyNearbyDiscovery: State<Boolean>,
    private val secondaryTextColor: Color,
    private val primaryTextColor: Color,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The stroke is 1.dp in both cases, so only its color changes.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
            border =
                BorderStroke(
                    1.dp,
                    if (privacyNearbyDiscovery.value) {
                        GapporaConnectivityCyan.copy(alpha = 0.4f)
                    } else {
                        // A transparent stroke rather than no border keeps the card the same size
                        // when discovery is off.
                        Color.Transparent
                    },
                ),
        ) {
            NearbyDiscoveryCardContent(
                secondaryTextColor,
                privacyNearbyDiscovery,
                primaryTextColor,
            )
        }
    }
}
