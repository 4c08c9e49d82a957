/*
 * Renders the fixed body of an explanatory card about locked chats: a heading row with a shield
 * icon, followed by five bullet paragraphs of plain text. The caller supplies the two text colors,
 * so the card can sit on any surface, while the icon tint comes from a theme constant. It holds no
 * state, takes no callbacks and reads no data, so its output depends only on the two colors and
 * the current Material theme.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.ui.theme.GapporaConnectivityCyan

@Composable
internal fun LockedChatsCardContent(
    primaryTextColor: Color,
    secondaryTextColor: Color
) {
    // The 16dp padding insets all content, and spacedBy puts 8dp between the heading row and each
    // bullet, so new bullets get the same gap automatically.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription makes the icon decorative, so screen readers announce only
            // the heading text beside it.
            Icon(
                imageVector = Icons.Default.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = GapporaConnectivityCyan
            )
            // The 8dp spacer separates the 20dp icon from the heading, and the row centers both
            // vertically.
            Spacer(Modifier.width(8.dp))
            Text(
                text = "How Locked Chats Protect You",
                color = primaryTextColor,
                fontWeight = FontWeight.Bold
            )
        }
        // Each bullet shares the secondary color, the bodySmall style and an explicit 18sp line
        // height, which takes precedence over the style's own line height.
        Text(
            text = "• UI Gating: Protects against anyone who picks up your phone while unlocked. Chats remain hidden until authenticated.",
            color = secondaryTextColor,
            lineHeight = 18.sp,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = "• Notification Privacy: Push & incoming notifications mask sender identity and text with 'New message (नया संदेश)'.",
            color = secondaryTextColor,
            lineHeight = 18.sp,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = "• Anti-Snoop & App Switcher: Android FLAG_SECURE protects against screen captures and task preview thumbnails.",
            color = secondaryTextColor,
            lineHeight = 18.sp,
            style = MaterialTheme.typography.bodySmall
        )
        // These numbers are literal text and are not read from any setting, so they must be edited
        // by hand if the password scheme changes.
        Text(
            text = "• Separate Password Security: Uses PBKDF2WithHmacSHA256 (100,000 iterations + cryptographically secure 16-byte random salt). Brute force attempts trigger progressive delays (30s, 60s, 5m).",
            color = secondaryTextColor,
            lineHeight = 18.sp,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = "• Recovery Disclosure: If you forget your separate password, it cannot be decrypted. You can reset the password below, which removes the lock from all chats and returns them safely to the main list without data loss.",
            color = secondaryTextColor,
            lineHeight = 18.sp,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
