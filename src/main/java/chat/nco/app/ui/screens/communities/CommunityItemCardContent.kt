/*
 * Renders two fixed entries for a communities list: a tappable card that raises a shared dialog
 * flag, and a header that counts joined communities. Each class takes its colours and state
 * holders when it is built and exposes a composable invoke that takes a LazyItemScope it never
 * uses. The card only sets the flag to true and never clears it, so resetting it is left to
 * whoever owns that MutableState.
 */
package chat.nco.app.ui.screens.communities

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.nco.app.data.models.Community
import chat.nco.app.ui.theme.GapporaConnectivityCyan

internal class CommunityItemCardContent(
    private val cardBg: Color,
    private val showCreateDialog: MutableState<Boolean>,
    private val primaryTextColor: Color,
    private val secondaryTextColor: Color
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Card(
            // Tapping the card opens the create-community dialog
            modifier = Modifier.fillMaxWidth().clickable { showCreateDialog.value = true },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // The inner layout comes from CreateCommunityCardContent, which receives only the two
            // text colours.
            CreateCommunityCardContent(primaryTextColor, secondaryTextColor)
        }
    }
}

/**
 * The label reads communities.value during composition, so the count recomposes whenever the list
 * in that State changes. An empty list shows (0).
 */
internal class JoinedCommunitiesHeader(
    private val communities: State<List<Community>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            text = "JOINED COMMUNITIES (${communities.value.size})",
            color = GapporaConnectivityCyan,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
