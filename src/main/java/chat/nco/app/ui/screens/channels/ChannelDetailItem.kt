/*
 * Draws one row of a lazy list of chat summaries: a round badge with the first letter of the
 * title, the title and a phone line, a send icon, and then a divider. The class holds the list,
 * the colors and the share state once. The list calls invoke with an item's index for each row it
 * draws. Each row's click handler is a ChannelShareClick built from that chat, the share text, the
 * context and both mutable share states.
 */
package chat.nco.app.ui.screens.channels

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.ChatSummary
import chat.nco.app.ui.theme.GapporaCommBlue

/**
 * The two MutableState fields belong to the caller; this class never reads or writes them and only
 * passes them on to the click handler.
 */
class ChannelDetailItem(
    private val items: List<ChatSummary>,
    private val dividerColor: Color,
    private val shareText: String,
    private val context: Context,
    private val showShareSheet: MutableState<Boolean>,
    private val selectedPostForShare: MutableState<ChatSummary?>,
    private val primaryTextColor: Color,
    private val secondaryTextColor: Color,
) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must be within the bounds of items, or this lookup throws
    // IndexOutOfBoundsException.
    val chat = items[index]
    // Because clickable comes before padding, the tap area also covers the 8dp vertical padding.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(
                    onClick =
                        ChannelShareClick(
                            chat,
                            shareText,
                            context,
                            showShareSheet,
                            selectedPostForShare,
                        ),
                ).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip comes before the background so that the tinted fill is drawn as a 38dp circle,
        // not a square.
        Box(
            modifier =
                Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(GapporaCommBlue.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) gives an empty string for an empty title, so the badge is left blank instead
            // of throwing; for example, "news" shows "N".
            Text(
                text = chat.title.take(1).uppercase(),
                color = GapporaCommBlue,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the column all the width left after the badge, the spacer and the icon,
        // which keeps the icon at the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = chat.title,
                color = primaryTextColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            val phoneNumber = chat.phoneNumber
            // Only a null number uses the fixed label; an empty string is shown as it is.
            val displayPhone = phoneNumber ?: "Gappora Contact"
            Text(
                text = displayPhone,
                color = secondaryTextColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send",
            modifier = Modifier.size(18.dp),
            tint = GapporaCommBlue,
        )
    }
    // The divider is drawn after every row, including the last one, at half the alpha of
    // dividerColor.
    HorizontalDivider(color = dividerColor.copy(alpha = 0.5f))
}
}
