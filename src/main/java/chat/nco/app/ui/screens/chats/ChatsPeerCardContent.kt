/*
 * Renders the body of a card for one nearby peer device: a header row with the peer's display
 * name, phone number and contact-status line beside a status badge, then a device and carrier line
 * and a full-width chat button. The display name, the notice text and its color all depend on a
 * single lookup of a locally saved name by phone number. The click handler is built by
 * ChatsPeerChatButtonAction from the device, context, chat callback and radar dialog visibility
 * state, so the card declares no state of its own.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.net.NearbyPeerDevice
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.Saffron

@Composable
internal fun ColumnScope.ChatsPeerCardContent(
    device: NearbyPeerDevice,
    secondaryTextColor: Color,
    primaryTextColor: Color,
    context: Context,
    onChatClick: (String) -> Unit,
    showNearbyRadarDialog: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                // Looked up once per composition and reused by the title, the notice text and its
                // color; a blank result (empty or whitespace only) counts as not saved.
                val savedName = DemoDataRepository.localContactName(device.phoneNumber)
                // Prefers the saved name, so a saved name "Mum" shows "Mum", while a blank lookup
                // falls back to device.username.
                Text(
                    text = if (savedName.isNotBlank()) savedName else device.username,
                    color = primaryTextColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = device.phoneNumber,
                    color = secondaryTextColor,
                    style = MaterialTheme.typography.labelSmall
                )
                // Saved contacts show the device username here because the title already shows the
                // saved name. Unsaved ones get a Saffron notice instead.
                Text(
                    text = if (savedName.isNotBlank()) "Saved contact - ${device.username}" else "New contact (not saved)",
                    color = if (savedName.isNotBlank()) GapporaConnectivityCyan else Saffron,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The SpaceBetween row pushes this badge to the right edge, opposite the name column;
            // the blue fill is at 25% alpha so it shows only as a tint.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = GapporaCommBlue.copy(alpha = 0.25f)
            ) {
                ChatsPeerStatusBadge(device)
            }
        }

        Spacer(modifier = Modifier.height(4.dp))
        // A blank carrier, including an empty string, is shown as "Local Mesh", e.g. "Device: M1 ·
        // Carrier: Local Mesh".
        Text(
            text = "Device: ${device.deviceModel} · Carrier: ${device.carrier.ifBlank { "Local Mesh" }}",
            color = secondaryTextColor,
            style = MaterialTheme.typography.labelSmall
        )

        Spacer(modifier = Modifier.height(8.dp))
        // onClick is an object built from these four values during composition, so each
        // recomposition passes the current device and callback. Padding is vertical only, leaving
        // zero horizontal padding.
        Button(
            onClick = ChatsPeerChatButtonAction(device, context, onChatClick, showNearbyRadarDialog),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue),
            contentPadding = PaddingValues(vertical = 6.dp)
        ) {
            // The button text comes from a separate composable, so this card does not set it.
            PeerCardChatButtonLabel()
        }
    }
}
