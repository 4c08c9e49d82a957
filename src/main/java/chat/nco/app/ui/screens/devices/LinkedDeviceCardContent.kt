/*
 * Draws one card row for a linked desktop web client: a tinted circular badge holding a computer
 * icon, then a column of three fixed text lines. The caller passes the primary and secondary text
 * colours so the card can match its surface, while the badge, icon and status colours come from
 * fixed theme constants. Nothing here reads live device data. The ColumnScope receiver means it
 * must be called inside a Column, though the body uses no Column-specific modifier.
 */
package chat.nco.app.ui.screens.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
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

import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.GapporaPrimaryNavy

/**
 * Card body showing the linked desktop web client.
 */
@Composable
internal fun ColumnScope.LinkedDeviceCardContent(
    primaryTextColor: Color,
    secondaryTextColor: Color,
) {
    // The badge is centred vertically against the taller three-line text column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40dp circle around a 24dp icon leaves an 8dp margin on each side; the 30% alpha lets
        // the card surface show through.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(GapporaPrimaryNavy.copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Computer,
                null,
                modifier = Modifier.size(24.dp),
                tint = GapporaCommBlue,
            )
        }
        Spacer(Modifier.width(14.dp))
        // This weight resolves against the enclosing Row, so the text takes all width left after
        // the 40dp badge and 14dp spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Google Chrome (Windows 11)",
                color = primaryTextColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The status line keeps its theme colour whatever colours the caller passes.
            Text(
                "Active now · Local Web Client",
                color = GapporaConnectivityCyan,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                "IP: 127.0.0.1 (E2EE Synced)",
                color = secondaryTextColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
