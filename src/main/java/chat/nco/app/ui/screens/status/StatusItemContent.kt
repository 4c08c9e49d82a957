/*
 * Renders one row for a user's own status story: a colored dot, a caption line, a time-and-views
 * line and a share button. Tapping the row sets the shared sheet flag to false before passing the
 * story id to onStatusClick, so the sheet closes as the story opens. The share button builds its
 * text with buildShareStatusText and hands it to shareStoryToApps, both using the given Context.
 * As a ColumnScope extension, it can only be called inside a Column.
 */
package chat.nco.app.ui.screens.status

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import chat.nco.app.data.models.UserStatusStory

@Composable
fun ColumnScope.StatusItemContent(
    onStatusClick: (String) -> Unit,
    story: UserStatusStory,
    showMyUpdatesSheet: MutableState<Boolean>,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    context: Context
) {
    // SpaceBetween keeps the share button at the row's far end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Close the sheet and open the tapped story
                showMyUpdatesSheet.value = false
                onStatusClick(story.id)
            }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives this inner row all the width the share button leaves, so long text
        // cannot push the button out.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The 12dp dot takes its color from safeParseColor applied to the story's hex string.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(safeParseColor(story.backgroundColorHex))
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A blank caption, whether empty or whitespace only, shows the fixed label
                // instead. Either text is cut to 30 characters with no ellipsis, so a 45-character
                // caption shows only its first 30.
                Text(
                    text = (if (story.caption.isBlank()) "Photo / Video Story" else story.caption).take(30),
                    color = primaryTextColor,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
                // createdAt and viewCount are shown as they are, with no formatting.
                Text(
                    text = "${story.createdAt} \u00b7 \ud83d\udc41\ufe0f ${story.viewCount} views",
                    color = secondaryTextColor,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // The share text is built only when the button is tapped.
        IconButton(onClick = {
            val text = buildShareStatusText(context, story)
            shareStoryToApps(context, text)
        }) {
            Icon(imageVector = Icons.Filled.Share, contentDescription = "Share your update")
        }
    }
}
