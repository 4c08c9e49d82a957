/*
 * Draws one full-width row for pairing web or desktop devices. At the start it groups a cyan
 * devices icon with a bold title and a smaller hint line, and at the far end it places a small
 * arrow. Both text colors are fixed when the class is built. Content is an extension on
 * ColumnScope, so it can only be called from inside a Column's content lambda.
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
import androidx.compose.material.icons.filled.Devices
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

/**
 * secondaryTextColor colors both the hint line and the trailing arrow, so changing it restyles
 * both.
 */
internal class LinkedDevicesContent(
    private val secondaryTextColor: Color,
    private val primaryTextColor: Color,
) {
    @Composable
        fun ColumnScope.Content() {
            // Because the row fills the width and uses SpaceBetween, the icon-and-text group sits
            // at the start edge and the arrow at the end edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null contentDescription marks the icon as decorative for accessibility
                    // services, so the title text carries the meaning.
                    Icon(imageVector = Icons.Default.Devices, contentDescription = null, tint = GapporaConnectivityCyan)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("Linked Devices (वेब व कंप्यूटर पेयरिंग)", color = primaryTextColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("Gappora Web / Desktop से QR कोड स्कैन कर जोड़ें", color = secondaryTextColor, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The 14.dp size makes this arrow smaller than the leading icon, which keeps
                // Material's default icon size.
                Icon(imageVector = Icons.Default.ArrowForwardIos, contentDescription = null, tint = secondaryTextColor, modifier = Modifier.size(14.dp))
            }
        }
}
