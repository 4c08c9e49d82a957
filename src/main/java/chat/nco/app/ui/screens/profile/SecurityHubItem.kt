/*
 * Renders the security hub entry as a lazy list item. It draws a full-width rounded card that
 * calls the supplied callback on click, and it hands both text colors to SecurityHubItemContent
 * for the inner layout.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SecurityHubItem(
    private val onSecurityHubClick: () -> Unit,
    private val cardBg: Color,
    private val secondaryTextColor: Color,
    private val primaryTextColor: Color
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The wrapper lambda is keyed on the callback, so a new callback passed on recomposition
        // replaces it instead of the first one being kept.
        val function = remember(onSecurityHubClick) { { onSecurityHubClick() } }
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = function),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg)
        ) {
            // Only the two text colors are forwarded, so the card background stays set by the Card
            // itself.
            SecurityHubItemContent(
                secondaryTextColor = secondaryTextColor,
                primaryTextColor = primaryTextColor
            )
        }
    }
}
