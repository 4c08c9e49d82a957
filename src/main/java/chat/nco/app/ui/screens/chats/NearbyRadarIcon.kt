/*
 * Shows a sensors icon whose tint signals nearby discovery: cyan when privacyNearbyDiscovery is
 * true, otherwise the surface colour at 38% alpha. Reading the state during composition recolours
 * the icon when it changes.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import chat.nco.app.ui.theme.GapporaConnectivityCyan

@Composable
fun NearbyRadarIcon(privacyNearbyDiscovery: State<Boolean>) {
    Icon(
        Icons.Default.Sensors,
        contentDescription = "Nearby Radar",
        tint = if (privacyNearbyDiscovery.value) GapporaConnectivityCyan
               else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    )
}
