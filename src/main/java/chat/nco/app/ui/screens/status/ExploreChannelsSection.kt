/*
 * Renders a labelled, horizontally scrolling strip of channel cards inside one lazy list item. It
 * reads the channel list from a Compose State during composition, so the strip recomposes whenever
 * that list changes. Tapping a card passes that channel's id to onChannelClick. Every colour comes
 * from the caller except the cyan header label.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.Channel
import chat.nco.app.ui.theme.GapporaConnectivityCyan

// Header plus a horizontal row of channel cards, shown as one item of the status list.
@Composable
internal fun LazyItemScope.ExploreChannelsSection(
    channels: State<List<Channel>>,
    onChannelClick: (String) -> Unit,
    surfaceColor: Color,
    dividerColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    surfaceVariantColor: Color
) {
    // The 14 dp gap above and the 20 dp gap at the end set this section apart from the list items
    // around it.
    Spacer(modifier = Modifier.height(14.dp))
    Text(
        text = "EXPLORE CHANNELS (चैनल्स खोजें)",
        color = GapporaConnectivityCyan,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
    )
    // contentPadding puts the 16 dp inset inside the scrolling area, so the first card lines up
    // with the header text and cards still scroll out to the screen edges.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        // Keying by channel id lets each card keep its item state when the list is reordered. Ids
        // must be unique, because LazyRow throws when two items share a key.
        items(
            items = channels.value,
            key = { ch -> ch.id }
        ) { expCh ->
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(
                    containerColor = surfaceColor
                ),
                border = BorderStroke(1.dp, dividerColor),
                modifier = Modifier.width(160.dp)
                    .clickable { onChannelClick(expCh.id) }
            ) {
                // The Card supplies the shape, border, fixed 160 dp width and click handling, and
                // ChannelCard draws what goes inside. primaryTextColor is passed in under the
                // parameter name statusActive.
                ChannelCard(
                    ch = expCh,
                    secondaryTextColor = secondaryTextColor,
                    surfaceVariantColor = surfaceVariantColor,
                    statusActive = primaryTextColor
                )
            }
        }
    }
    Spacer(modifier = Modifier.height(20.dp))
}
