/*
 * Returns composable content that draws the vertical overflow icon in the given secondary text
 * color, with Manage Updates as its accessibility description.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private fun ManageUpdatesIcon(
    secondaryTextColor: Color
): @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, "Manage Updates", tint = secondaryTextColor)
}
