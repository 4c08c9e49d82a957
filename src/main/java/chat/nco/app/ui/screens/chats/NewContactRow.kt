/*
 * Draws a stateless row that offers a chat with a new contact or a typed number: a circular icon
 * badge, then a bold title above a smaller hint. The caller supplies the two text colours, while
 * the badge colour and icon tint are fixed, so only the text follows the caller's choice. The row
 * handles no taps itself, so any click behaviour has to come from whatever wraps Content.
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
import androidx.compose.material.icons.filled.PersonAdd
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

class NewContactRow(
    private val primaryTextColor: Color,
    private val secondaryTextColor: Color
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Small blue avatar icon
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(GapporaCommBlue),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it and the title text beside it carries the meaning.
                Icon(
                    Icons.Default.PersonAdd,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
            }
            // The 12.dp gap after the 36.dp badge makes the text column start 48.dp past the row's
            // 10.dp padding.
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                                Text(
                text = "New Contact / Direct Number",
                color = primaryTextColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
                                // The 10-digit wording is display text only, because this row
                                // reads no input.
                                Text(
                text = "Type 10-digit number to chat directly",
                color = secondaryTextColor,
                style = MaterialTheme.typography.labelSmall
            )
            }
        }
    }
}
