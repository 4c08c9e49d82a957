/*
 * Draws one entry of a lazy list for the summary at the given index, as a full-width row followed
 * by a divider. The row's tap handler comes from CommunityClickAction, which receives the item,
 * the invite text, the Android context and the caller's shared activeCommunityForAddMember state.
 * Colors for text and divider come in from the caller, while the avatar and icon use the fixed
 * community blue.
 */
package chat.nco.app.ui.screens.communities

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
import androidx.compose.material.icons.filled.PersonAdd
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

// Row of the communities list: avatar initial, title and phone number, and an add-member icon.
@Composable
internal fun LazyItemScope.CommunityItemContent(
    items: List<ChatSummary>,
    index: Int,
    dividerColor: Color,
    inviteText: String,
    context: Context,
    activeCommunityForAddMember: MutableState<Community?>,
    primaryTextColor: Color,
    secondaryTextColor: Color
) {
    // Indexing throws if index is outside items, so the caller must pass an index that is valid
    // for this list.
    val item = items[index]
    // The clickable comes before padding, so the 8dp vertical padding is inside the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = CommunityClickAction(
                    item = item,
                    inviteText = inviteText,
                    context = context,
                    activeCommunityForAddMember = activeCommunityForAddMember
                )
            )
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 36dp circle filled with the community blue at 20% alpha backs the initial.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(GapporaCommBlue.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            // For a title such as "team" this shows "T"; an empty title yields an empty string,
            // leaving the circle blank.
            Text(
                text = item.title.take(1).uppercase(),
                color = GapporaCommBlue,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // Weight 1 lets the text column take all width left over, pushing the icon to the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = primaryTextColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            // A null phone number falls back to the label "Contact".
            Text(
                text = item.phoneNumber ?: "Contact",
                color = secondaryTextColor,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The icon has no click modifier of its own, so tapping it triggers the row's handler.
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = "Add",
            tint = GapporaCommBlue,
            modifier = Modifier.size(18.dp)
        )
    }
    // The divider sits outside the Row, so it follows every entry, including the last one, at half
    // the given color's alpha.
    HorizontalDivider(color = dividerColor.copy(alpha = 0.5f))
}
