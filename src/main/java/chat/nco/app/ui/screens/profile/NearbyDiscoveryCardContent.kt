/*
 * Draws the body of the nearby-discovery card inside the caller's column. The top row holds an
 * icon, the title and a status text built from the same flag. The second row holds the explanation
 * and a switch. The composable only reads privacyNearbyDiscovery and never writes it. A switch
 * change goes to NearbyDiscoveryToggleAction, so the switch and status move only after the State
 * passed in here changes.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/** Body of the nearby-discovery card: title with the ON/OFF badge, explanation and the switch. */
@Composable
internal fun ColumnScope.NearbyDiscoveryCardContent(
    secondaryTextColor: Color,
    privacyNearbyDiscovery: State<Boolean>,
    primaryTextColor: Color,
) {
    Column(modifier = Modifier.padding(18.dp)) {
        // The title's weight(1f) takes the width left over by the icon and spacer, which keeps the
        // status text at the end of the row.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.WifiTethering, contentDescription = null, tint = GapporaConnectivityCyan)
            Spacer(Modifier.width(10.dp))
            Text(
                "Nearby Discovery (आस-पास खोज)",
                modifier = Modifier.weight(1f),
                color = primaryTextColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // NearbyDiscoveryStatusText returns a composable that is invoked at once with the
            // trailing (). It gets the same State as the switch, so both follow one value.
            NearbyDiscoveryStatusText(secondaryTextColor, privacyNearbyDiscovery)()
        }
        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Let nearby Gappora users find you over Bluetooth and local Wi-Fi",
                modifier = Modifier.weight(1f),
                color = secondaryTextColor,
                style = MaterialTheme.typography.bodySmall
            )
            // NearbyDiscoveryToggleAction is passed as a (Boolean) -> Unit value, not called here.
            // The switch calls it with the requested position.
            Switch(
                checked = privacyNearbyDiscovery.value,
                onCheckedChange = NearbyDiscoveryToggleAction,
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = GapporaCommBlue)
            )
        }
    }
}
