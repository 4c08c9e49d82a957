/*
 * A stateless row in which icon tint, both text colours and the tap action all come from the
 * caller, so one layout serves every theme and every target.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One row of the legal & help section: icon, title, subtitle and a chevron; the row opens its dialog. */
@Composable
internal fun LegalNavRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tint: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the 10dp vertical padding is part of the tap area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both icons have a null content description, so accessibility services read only the
        // title and subtitle.
        Icon(icon, contentDescription = null, tint = tint)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the texts the leftover width, which pins the chevron to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = primaryTextColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, color = secondaryTextColor, style = MaterialTheme.typography.bodySmall)
        }
        // A decorative chevron, shrunk to 14dp and tinted like the subtitle.
        Icon(Icons.Default.ArrowForwardIos, contentDescription = null, tint = secondaryTextColor, modifier = Modifier.size(14.dp))
    }
}
