/*
 * Draws one horizontal row: a cyan shield icon, a bold two-language title with a smaller subtitle
 * under it, and a small chevron at the far end. The caller passes in both text colours, so the
 * same row fits light and dark cards. The row has no click handler, so the card that holds it has
 * to supply the tap.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/** Row of the Security Hub entry card, laid out like the linked-devices entry. */
@Composable
internal fun ColumnScope.SecurityHubItemContent(
    secondaryTextColor: Color,
    primaryTextColor: Color
) {
    // The 18 dp padding sits inside the full-width row, and SpaceBetween pins the chevron to the
    // right edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) lets this inner row take only the width left after the chevron is measured,
        // so a long title cannot push the chevron off the card.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, so screen readers skip it and read the title text instead.
            Icon(imageVector = Icons.Default.Security, contentDescription = null, tint = GapporaConnectivityCyan)
            Spacer(Modifier.width(12.dp))
            Column {
                // This title matches the top bar title of SecurityHubScreen.
                Text("Security Hub (सुरक्षा केंद्र)", color = primaryTextColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("Offline Bluetooth mesh & Locked Chats", color = secondaryTextColor, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The chevron is 14 dp and tinted with the secondary colour, so it reads as a hint, not as
        // a control.
        Icon(imageVector = Icons.Default.ArrowForwardIos, contentDescription = null, tint = secondaryTextColor, modifier = Modifier.size(14.dp))
    }
}
