/*
 * Compose pieces of the nearby radar dialog: a discovery card with an on/off switch, a Bluetooth
 * availability row with buttons to fix it, a peer count line, a per-peer badge, and a chat button
 * with its label. None of them holds state of its own. Each reads the State objects or device the
 * caller passes in, so it redraws when those change. User actions leave through the caller's
 * launchers, the onNearbyDiscoveryChanged call and ChatsPeerChatButtonAction, which hides the
 * dialog before it starts the direct chat.
 */
package chat.nco.app.ui.screens.chats

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.net.NearbyBleDiscovery
import chat.nco.app.data.net.NearbyPeerDevice
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan

// Parts of the nearby radar dialog (ChatsScreenBody, ChatsPeerCardContent).

/** Discovery card: title, ON/OFF status and the switch that turns nearby discovery on or off. */
@Composable
internal fun ChatsScreenCardContent(secondaryTextColor: Color, primaryTextColor: Color, privacyNearbyDiscovery: State<Boolean>) {
    // The text column takes weight 1f, so it fills the leftover width and pushes the switch to the
    // far end of the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Nearby Discovery", color = primaryTextColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // The ON/OFF status sits on the title's line and is given the same state the
                // switch below reads.
                NearbyDiscoveryStatus(secondaryTextColor, privacyNearbyDiscovery)
            }
            Text("Bluetooth tokens, local Wi-Fi and server peers", color = secondaryTextColor, style = MaterialTheme.typography.labelSmall)
        }
        // The switch never writes privacyNearbyDiscovery itself; it only shows its value, so the
        // thumb moves only when that state's value changes.
        Switch(
            checked = privacyNearbyDiscovery.value,
            onCheckedChange = { onNearbyDiscoveryChanged(it) },
            colors = SwitchDefaults.colors(checkedTrackColor = GapporaConnectivityCyan)
        )
    }
}

/** Bluetooth row: the adapter's state and, when it is missing, the step that fixes it. */
@Composable
internal fun ChatsScreenHeader(
    secondaryTextColor: Color,
    bluetoothState: State<NearbyBleDiscovery.Availability>,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bluetoothEnableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Bluetooth, contentDescription = null, tint = GapporaCommBlue)
        Spacer(Modifier.width(8.dp))
        // This when has no else branch, so it must name every Availability value; a new constant
        // in that enum will not compile until it gets a label here.
        Text(
            text = when (bluetoothState.value) {
                NearbyBleDiscovery.Availability.READY -> "Bluetooth nearby: active"
                NearbyBleDiscovery.Availability.NEEDS_PERMISSION -> "Bluetooth permission needed"
                NearbyBleDiscovery.Availability.BLUETOOTH_OFF -> "Bluetooth is off"
                NearbyBleDiscovery.Availability.UNSUPPORTED -> "Bluetooth LE not available"
            },
            color = secondaryTextColor,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.weight(1f)
        )
        // Only NEEDS_PERMISSION and BLUETOOTH_OFF get a button; for READY and UNSUPPORTED the else
        // branch draws nothing.
        when (bluetoothState.value) {
            // Requests every permission in NearbyBleDiscovery.requiredPermissions in one system
            // prompt; the per-permission grants come back to whoever registered
            // bluetoothPermissionLauncher, not to this row.
            NearbyBleDiscovery.Availability.NEEDS_PERMISSION -> TextButton(onClick = {
                bluetoothPermissionLauncher.launch(NearbyBleDiscovery.requiredPermissions())
            }) { Text("Allow", color = GapporaConnectivityCyan) }
            // ACTION_REQUEST_ENABLE opens the system prompt to turn Bluetooth on; the user's
            // answer comes back as an ActivityResult through bluetoothEnableLauncher.
            NearbyBleDiscovery.Availability.BLUETOOTH_OFF -> TextButton(onClick = {
                bluetoothEnableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }) { Text("Turn on", color = GapporaConnectivityCyan) }
            else -> {}
        }
    }
}

/** How many peers the radar sees and over which transports. */
@Composable
internal fun ChatsScreenNearbyStatus(nearbyDevices: State<List<NearbyPeerDevice>>) {
    val devices = nearbyDevices.value
    // Each transport is named once, however many peers use it, in order of first appearance; peers
    // over X, X and Y give "3 nearby device(s) · X, Y".
    val transports = devices.map { it.transport }.distinct().joinToString(", ")
    // An empty list reads as still scanning rather than as zero devices.
    Text(
        text = if (devices.isEmpty()) "Scanning for nearby devices..." else "${devices.size} nearby device(s) · $transports",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = GapporaConnectivityCyan,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

/** Transport and signal badge of one peer card. */
@Composable
internal fun ChatsPeerStatusBadge(device: NearbyPeerDevice) {
    // signalStrength is printed as it is, followed by a percent sign; nothing here clamps it to
    // 0..100.
    Text(
        text = "${device.transport} · ${device.signalStrength}%",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = GapporaConnectivityCyan,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

/** "Chat" on a peer card: closes the radar and opens (or creates) the direct chat with that peer. */
internal class ChatsPeerChatButtonAction(
    private val device: NearbyPeerDevice,
    private val context: Context,
    private val onChatClick: (String) -> Unit,
    private val showNearbyRadarDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Implementing () -> Unit lets an instance be passed straight to an onClick parameter.
     */
    override fun invoke() {
        // The radar is hidden before the chat is started, so the dialog is already closed when the
        // repository later calls onChatClick.
        showNearbyRadarDialog.value = false
        // A saved local contact name takes precedence; ifBlank falls back to the peer's username
        // when the lookup gives an empty or whitespace-only string.
        val name = DemoDataRepository.localContactName(device.phoneNumber).ifBlank { device.username }
        // onChatClick is handed to the repository as a callback rather than called here, so the
        // chat opens only when the asynchronous start calls it back.
        DemoDataRepository.startNewDirectChatAsync(name, device.phoneNumber, true, onChatClick)
    }
}

/** Label of the peer card's chat button. */
@Composable
internal fun PeerCardChatButtonLabel() {
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // The 6dp end padding on the icon is the only gap between it and the word Chat.
        Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
        Text("Chat", fontWeight = FontWeight.Bold)
    }
}
