/*
 * Draws the bold, small all-caps label above the viewed updates, in the caller's secondary text
 * colour.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ViewedUpdatesHeader(
    secondaryTextColor: Color
) {
    // The padding is 16 dp at the start and top, 8 dp below and none at the end. The start inset
    // matches the 16 dp used by the explore section's header.
    Text(
        text = "VIEWED UPDATES",
        color = secondaryTextColor,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 0.dp, bottom = 8.dp)
    )
}
