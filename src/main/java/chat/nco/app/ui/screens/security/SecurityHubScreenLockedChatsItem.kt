/*
 * Draws a full-width card with 14 dp rounded corners as an item of a lazy list. Tapping the card
 * calls the given settings callback, and the card's inner layout comes from
 * LockedChatsCardContent.
 */
package chat.nco.app.ui.screens.security

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.screens.profile.LockedChatsCardContent

/**
 * Because the receiver is LazyItemScope, this can only be called inside an item block of a lazy
 * list.
 */
@Composable
internal fun LazyItemScope.LockedChatsCardItem(
    onLockedChatsSettingsClick: () -> Unit,
    cardBg: Color,
    secondaryTextColor: Color,
    primaryTextColor: Color,
) {
    // The content call passes the primary color first, which is the reverse of this function's own
    // parameter order.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onLockedChatsSettingsClick() },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
    ) { LockedChatsCardContent(primaryTextColor, secondaryTextColor) }
}
