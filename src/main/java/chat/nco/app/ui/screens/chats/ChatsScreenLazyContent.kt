/*
 * Builds the LazyColumn rows for nearby peers. When invoked with a LazyListScope, it reads the
 * current device list, drops repeated user ids and emits one bordered, rounded card per peer. The
 * body of each card comes from ChatsPeerCardContent. The colors, context, click callback and
 * radar-dialog state are fixed at construction and passed unchanged to every card.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.nco.app.data.net.NearbyPeerDevice
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/**
 * Content builder for the nearby-peer LazyColumn in the chats screen.
 * Renders one card per nearby device, deduplicated by user id.
 */
internal class ChatsScreenLazyContent(
    private val nearbyDevicesState: State<List<NearbyPeerDevice>>,
    private val cardVariantBg: Color,
    private val secondaryTextColor: Color,
    private val primaryTextColor: Color,
    private val context: Context,
    private val onChatClick: (String) -> Unit,
    private val showNearbyRadarDialogState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {

    /**
     * Reads nearbyDevicesState.value inside invoke, so the list is taken fresh each time the scope
     * content is built.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // distinctBy keeps the first device for each userId, so [A(u1), B(u2), C(u1)] becomes [A,
        // B]; this keeps the item keys below unique.
        val nearby = nearbyDevicesState.value.distinctBy { it.userId }
        // Keying rows by userId lets each row keep its identity and state when peers appear,
        // vanish or reorder.
        lazyListScope.items(
            nearby,
            key = { it.userId },
        ) { peer ->
            androidx.compose.material3.Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = cardVariantBg),
                border = androidx.compose.foundation.BorderStroke(1.dp, GapporaConnectivityCyan.copy(alpha = 0.3f)),
            ) {
                // Passes the MutableState itself rather than its value, so the card content can
                // open the radar dialog by writing to it.
                ChatsPeerCardContent(
                    device = peer,
                    secondaryTextColor = secondaryTextColor,
                    primaryTextColor = primaryTextColor,
                    context = context,
                    onChatClick = onChatClick,
                    showNearbyRadarDialog = showNearbyRadarDialogState,
                )
            }
        }
    }
}
