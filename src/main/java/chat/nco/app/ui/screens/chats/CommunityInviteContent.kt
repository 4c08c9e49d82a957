/*
 * Renders a one-row invite card for a community: a tinted group badge, a bold title with a smaller
 * subtitle, and a JOIN button. Tapping JOIN passes commId to
 * DemoDataRepository.joinCommunityViaLink. The caller-supplied context is used only to show the
 * message the repository hands back as a short toast. The card holds no state of its own, so each
 * tap starts a fresh join call.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.unit.sp
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.Saffron
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * commId is forwarded unchanged to the join call, and context must still be able to show a Toast
 * whenever the repository callback fires.
 */
@Composable
fun CommunityInviteContent(commId: String, context: Context) {
    Row(
        modifier = Modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Circle badge with a 20dp icon centred on a 36dp Saffron disc at 20% opacity.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Saffron.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.Groups,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Saffron
            )
        }
        // A fixed 8dp gap keeps the text column from touching the badge.
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives this column whatever width is left after the badge, spacer and button
        // are measured, so long text is squeezed here instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Community Invite 🏢",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                "Join community on Gappora",
                color = SlateTextSecondary,
                style = MaterialTheme.typography.labelSmall,
                fontSize = 10.sp
            )
        }
        // The callback's first argument is ignored, so the message is shown the same way whatever
        // that argument holds. The button sets no enabled flag, so each tap calls the join again.
        Button(
            onClick = {
                DemoDataRepository.joinCommunityViaLink(commId) { _, message ->
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.height(30.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Saffron),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)
        ) {
            Text("JOIN", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        }
    }
}
