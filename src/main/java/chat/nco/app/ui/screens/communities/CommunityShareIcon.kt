/*
 * Draws the Material share icon at 20 dp, tinted with the caller's secondary text colour, with a
 * content description for screen readers; it has no click handling of its own.
 */
package chat.nco.app.ui.screens.communities

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CommunityShareIcon(
    secondaryTextColor: Color,
) {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "Share Community",
        modifier = Modifier.size(20.dp),
        tint = secondaryTextColor,
    )
}
