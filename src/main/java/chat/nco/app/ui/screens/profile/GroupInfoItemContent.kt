/*
 * Adds one lazy-list item holding a red-tinted card that tells the user they left or were removed
 * from the group, and that they can still read existing messages. It is an extension on
 * LazyListScope, so it can only be called inside a lazy list's content block. The isRemoved flag
 * changes only the headline.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Info card after the user left or was removed from the group.
 */
internal fun LazyListScope.groupInfoItemContent(isRemoved: Boolean) {
    // The spacer and the card sit in a single item, so they enter and leave the list together.
    item {
        Spacer(Modifier.height(12.dp))
        // The padding is applied before the border, so the outline is drawn 16 dp in from each
        // list edge. The border and the surface share an 8 dp rounded shape, so the outline
        // matches the corners.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .border(1.dp, Color(0xFFEF4444).copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFF7F1D1D).copy(alpha = 0.3f)
        ) {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // The contentDescription is null, so accessibility services skip the icon and read
                // only the texts.
                Icon(
                    Icons.Default.Info,
                    contentDescription = null,
                    tint = Color(0xFFF87171)
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        if (isRemoved) "You were removed from this group" else "You left this group",
                        color = Color(0xFFF87171),
                        fontWeight = FontWeight.Bold
                    )
                    // This explanation line is the same whether the user left or was removed.
                    Text(
                        "You can view existing messages, but cannot send new messages or manage members.",
                        color = SlateTextSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
