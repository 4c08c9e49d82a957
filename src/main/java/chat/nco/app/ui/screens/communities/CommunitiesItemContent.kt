/*
 * Renders one row of a lazy list of communities: a circular initial badge, the title with a phone
 * number or fixed fallback label beneath, a send icon at the right, and a divider under the row.
 * The class takes the list, colors, share text, context and share state at construction, and its
 * invoke extension is called once per index from a LazyItemScope. Tapping the row passes that
 * row's entry, shareText, context and activeCommunityForShare to ShareCommunityClick, which is
 * used as the click handler.
 */
package chat.nco.app.ui.screens.communities

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Send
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
import chat.nco.app.data.models.Community
import chat.nco.app.ui.theme.GapporaCommBlue

/**
 * items is typed List<*>, so its entries have no static type, and every index passed to invoke
 * must hold a ChatSummary.
 */
class CommunitiesItemContent(
    private val items: List<*>,
    private val dividerColor: Color,
    private val shareText: String,
    private val context: Context,
    private val activeCommunityForShare: MutableState<Community?>,
    private val primaryTextColor: Color,
    private val secondaryTextColor: Color,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws ClassCastException if the entry is not a ChatSummary, and index must be
        // within the bounds of items.
        val community = items[index] as ChatSummary
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick =
                            ShareCommunityClick(
                                community = community,
                                shareText = shareText,
                                context = context,
                                activeCommunityForShare = activeCommunityForShare,
                            ),
                    ).padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(GapporaCommBlue.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) returns an empty string for an empty title, so the badge is then blank
                // rather than failing; a title of "rivers" shows "R".
                Text(
                    text = community.title.take(1).uppercase(),
                    color = GapporaCommBlue,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column whatever width is left after the 36dp badge, the
            // 10dp spacer and the 16dp icon, which keeps the icon at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = community.title,
                    color = primaryTextColor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A null phoneNumber falls back to the fixed label.
                Text(
                    text = community.phoneNumber ?: "Gappora Contact",
                    color = secondaryTextColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(
                imageVector = Icons.Default.Send,
                contentDescription = "Send",
                modifier = Modifier.size(16.dp),
                tint = GapporaCommBlue,
            )
        }
        // The divider comes after the Row, so it sits below each item, and its alpha is set to 0.5
        // whatever alpha dividerColor already has.
        HorizontalDivider(color = dividerColor.copy(alpha = 0.5f))
    }
}
