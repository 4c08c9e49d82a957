/*
 * Draws the nearby radar option as a composable function object, so callers can pass it wherever a
 * @Composable () -> Unit slot is expected. A padded row places a cyan circular badge holding a
 * black sensor icon, then a 12 dp gap, then a column with a title and a subtitle. Only the
 * subtitle color comes from the constructor. The badge and the title use the fixed connectivity
 * cyan.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaConnectivityCyan

internal class ChatsScreenSecondaryRow(
    private val secondaryTextColor: Color
) : @Composable () -> Unit {
    @Composable
    /**
     * Renders the row for the nearby devices radar option: a sensor icon with a title and a subtitle.
     */
    override fun invoke() {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clipping to CircleShape before applying the background makes the 36 dp cyan fill
            // round. With the order reversed, the fill would be drawn as a square.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(GapporaConnectivityCyan),
                contentAlignment = Alignment.Center
            ) {
                // The 18 dp icon is centered in the 36 dp badge, leaving 9 dp on each side. Its
                // null contentDescription marks it as decorative, so screen readers rely on the
                // text beside it.
                Icon(
                    imageVector = Icons.Default.Sensors,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.Black
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title's bold cyan matches the badge and sets it apart from the dimmer
                // subtitle.
                Text(
                    text = "Nearby Devices Radar 📡",
                    color = GapporaConnectivityCyan,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = "Discover Bluetooth & Wi-Fi mesh peers",
                    color = secondaryTextColor,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
