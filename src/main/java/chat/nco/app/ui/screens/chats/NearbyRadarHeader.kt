/*
 * Draws the title row for the nearby radar section, with a cyan sensor icon and bold title on the
 * left and a refresh button on the right. It holds no state of its own: a tap on refresh just
 * calls the caller's onRefresh lambda, so the caller decides what refreshing does.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import chat.nco.app.ui.theme.GapporaConnectivityCyan
import androidx.compose.material.icons.filled.Refresh

@Composable
fun NearbyRadarHeader(primaryTextColor: Color, onRefresh: () -> Unit) {
    // SpaceBetween on a full-width row pushes the icon-and-title group to the start and the
    // refresh button to the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The sensor icon has a null contentDescription, so accessibility services skip it and
            // the title beside it carries the meaning.
            Icon(
                imageVector = Icons.Default.Sensors,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = GapporaConnectivityCyan
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Nearby Local Radar 📡",
                color = primaryTextColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Unlike the sensor icon, this icon gets a description because it is the button's only
        // label.
        IconButton(
            onClick = onRefresh,
            content = { Icon(Icons.Default.Refresh, contentDescription = "Refresh nearby", tint = GapporaConnectivityCyan) },
        )
    }
}
