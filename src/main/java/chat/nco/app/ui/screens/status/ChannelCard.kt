package chat.nco.app.ui.screens.status

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import chat.nco.app.data.models.Channel

/** A channel card of the explore row, as ExploreChannelsSection calls it; statusActive colours its name. */
@Composable
internal fun ColumnScope.ChannelCard(ch: Channel, secondaryTextColor: Color, surfaceVariantColor: Color, statusActive: Color) =
    ChannelCardColumn(ch, secondaryTextColor, surfaceVariantColor, statusActive)
