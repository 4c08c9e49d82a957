/*
 * Renders one channel as a compact vertical card with a circular initial avatar, the name with an
 * optional verified badge, a follower count and a follow toggle button. Every displayed value
 * comes from the passed Channel. The caller supplies the text colors and the followed-state button
 * background, while accent colors come from theme constants. Tapping the button calls a repository
 * toggle by channel id, and the card keeps no state of its own, so its look changes only when the
 * caller recomposes it with an updated Channel.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import chat.nco.app.data.models.Channel
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.GapporaPrimaryNavy

/**
 * Declared as a ColumnScope extension, so it can only be called inside a Column, though the body
 * uses no ColumnScope-only modifiers itself.
 */
@Composable
fun ColumnScope.ChannelCardColumn(
    channel: Channel,
    secondaryTextColor: Color,
    surfaceVariantColor: Color,
    primaryTextColor: Color
) {
    // Fills the available width and centers every child horizontally, inside 12.dp of padding on
    // all sides.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
    ) {
        // Channel avatar showing the first letter of the name
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(GapporaPrimaryNavy.copy(alpha = 0.25f))
                .border(1.5.dp, GapporaCommBlue, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // take(1) on an empty name gives an empty string, so the avatar shows only the ringed
            // circle instead of failing; for example, "news" becomes "N".
            Text(
                text = channel.name.take(1).uppercase(),
                color = GapporaConnectivityCyan,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // maxLines = 1 keeps a long name on a single line, so the badge stays beside it rather
            // than under it.
            Text(
                text = channel.name,
                color = primaryTextColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            // The 2.dp gap and the badge are added only for verified channels, and otherwise the
            // name stands alone in the row.
            if (channel.isVerified) {
                Spacer(modifier = Modifier.width(2.dp))
                Icon(
                    imageVector = Icons.Default.Verified,
                    contentDescription = null,
                    tint = GapporaCommBlue,
                    modifier = Modifier.size(12.dp)
                )
            }
        }

        // The count is interpolated as-is with no formatting, so 1200 renders as "1200 followers".
        Text(
            text = "${channel.followersCount} followers",
            color = secondaryTextColor,
            style = MaterialTheme.typography.labelSmall,
            fontSize = 10.sp
        )

        Spacer(modifier = Modifier.height(10.dp))

        // Follow button
        Button(
            onClick = remember(channel) { { chat.nco.app.data.repository.DemoDataRepository.toggleFollowChannel(channel.id) } },
            colors = ButtonDefaults.buttonColors(
                containerColor = if (channel.isFollowing) surfaceVariantColor else GapporaCommBlue,
                contentColor = if (channel.isFollowing) primaryTextColor else Color.White
            ),
            shape = RoundedCornerShape(16.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            modifier = Modifier.height(30.dp)
        ) {
            // The label and the button colors both follow isFollowing. A followed channel shows
            // "Following" in primaryTextColor on surfaceVariantColor, otherwise "Follow" appears
            // in white on GapporaCommBlue. The click lambda is remembered per channel, so a new
            // lambda is built only when a different Channel arrives. It toggles by channel.id in
            // the repository, and the label flips only once the caller passes back the updated
            // Channel.
            Text(
                text = if (channel.isFollowing) "Following" else "Follow",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
