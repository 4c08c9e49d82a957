/*
 * Shows the nearby-discovery on/off label, choosing its text and its color from the same State so
 * both switch together when it recomposes.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import chat.nco.app.ui.theme.GapporaConnectivityCyan

internal class NearbyDiscoveryStatusText(
    private val secondaryTextColor: Color,
    private val privacyNearbyDiscovery: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label is a literal ON or OFF word followed by a marker character, chosen on each
        // read of the flag.
        val label =
            if (privacyNearbyDiscovery.value) "ON \uD83D\uDFE2" else "OFF \u26AA"
        val sp = 10.sp
        val bold = FontWeight.Bold
        // When the flag is on, the label uses the accent cyan; when it is off, it uses the
        // caller's secondary text color.
        val color =
            if (privacyNearbyDiscovery.value) GapporaConnectivityCyan else secondaryTextColor
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
            color = color,
            fontSize = sp,
            fontWeight = bold,
        )
    }
}
