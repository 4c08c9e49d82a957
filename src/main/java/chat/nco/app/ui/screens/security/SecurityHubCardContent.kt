/*
 * Renders a Compose card for the offline Bluetooth mesh: a header with an icon badge, title,
 * status line and on/off switch, then an explanatory paragraph, and, only while the mesh runs, a
 * row of live counters. Mesh state, discovered peers and statistics arrive as three State holders
 * given at construction, so the card only displays them and never stores anything itself. Reading
 * those holders inside invoke makes the card recompose whenever any of them changes. The switch
 * never flips the displayed state by itself: turning it on only starts a permission request
 * through the supplied launcher, while turning it off stops the mesh straight away.
 */
package chat.nco.app.ui.screens.security

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.ui.theme.EmeraldDark
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.data.net.NearbyBleDiscovery
import chat.nco.connectivity.bluetooth.BluetoothMeshManager
import chat.nco.connectivity.bluetooth.BluetoothMeshPeer
import chat.nco.connectivity.bluetooth.BluetoothMeshStats

/**
 * Colours, context and launcher come from the caller; the class is called like a composable
 * function through operator invoke, and the ColumnScope argument is not read by the shown body.
 */
internal class SecurityHubCardContent(
    private val secondaryTextColor: Color,
    private val cardVariantBg: Color,
    private val isMeshRunningState: State<Boolean>,
    private val primaryTextColor: Color,
    private val discoveredPeersState: State<List<BluetoothMeshPeer>>,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val meshStatsState: State<BluetoothMeshStats>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Delegated reads of the State objects happen inside the composable, which subscribes this
        // card to them, so any change to running state, peer list or stats redraws it.
        val isMeshRunning by isMeshRunningState
        val discoveredPeers by discoveredPeersState
        val meshStats by meshStatsState

        Column(modifier = Modifier.padding(18.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) gives the icon and text group all width the switch does not need, so
                // SpaceBetween keeps the switch at the right edge and long status text wraps
                // instead of squeezing the switch.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge background is the emerald theme colour at 35% alpha while running,
                    // otherwise the caller's card variant background; the icon tint below follows
                    // the same running flag.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(if (isMeshRunning) EmeraldDark.copy(alpha = 0.35f) else cardVariantBg),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Default.BluetoothAudio,
                            contentDescription = "Bluetooth Mesh",
                            tint = if (isMeshRunning) GapporaCommBlue else secondaryTextColor,
                        )
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    Column {
                        Text(
                            text = "Offline Bluetooth P2P Mesh",
                            color = primaryTextColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Running with three peers gives "Radio Engine Running · 3 peers found";
                        // the count is the list size, so it counts every entry in discoveredPeers,
                        // whatever they contain.
                        Text(
                            text = if (isMeshRunning) {
                                "Radio Engine Running \u00b7 " + discoveredPeers.size + " peers found"
                            } else {
                                "Offline Radio Inactive"
                            },
                            color = if (isMeshRunning) GapporaConnectivityCyan else secondaryTextColor,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // checked mirrors isMeshRunning alone, so after a tap the switch keeps showing the
                // old position until the externally held state changes.
                Switch(
                    checked = isMeshRunning,
                    onCheckedChange = { enabled ->
                        if (enabled) {
                            // Enabling only launches the permission request with the array from
                            // requiredPermissions; nothing here starts the mesh, and the granted
                            // map is handled by whatever callback the launcher was registered
                            // with.
                            permissionLauncher.launch(NearbyBleDiscovery.requiredPermissions())
                        } else {
                            // Disabling calls stopMesh on the instance returned by
                            // getInstance(context) directly, with no permission request and no
                            // confirmation.
                            BluetoothMeshManager.getInstance(context).stopMesh()
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = GapporaCommBlue,
                    ),
                )
            }
            // Fixed spacing separates the header row from the explanatory paragraph, whose 18.sp
            // line height keeps the wrapped small text readable.
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Internet band hone par ya cellular range na hone par, phone aas-paas ke Gappora devices se Bluetooth Low Energy (BLE) dwara direct packet exchange karta hai bina server ke.",
                color = secondaryTextColor,
                lineHeight = 18.sp,
                style = MaterialTheme.typography.bodySmall,
            )
            // Live mesh statistics, shown only while the radio is running.
            if (isMeshRunning) {
                // The extra spacer sits inside the running branch, so the gap disappears together
                // with the counters when the mesh is off.
                Spacer(modifier = Modifier.height(14.dp))
                // Four equal columns are spread across the full width by SpaceBetween, each a
                // small label above a bold value.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column {
                        Text(
                            text = "Packets Sent",
                            color = secondaryTextColor,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Counters are shown through toString with no grouping or abbreviation, so
                        // large totals print as raw digits.
                        Text(
                            text = meshStats.packetsSent.toString(),
                            color = primaryTextColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    Column {
                        Text(
                            text = "Packets Received",
                            color = secondaryTextColor,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(
                            text = meshStats.packetsReceived.toString(),
                            color = primaryTextColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    Column {
                        Text(
                            text = "Mesh Relays",
                            color = secondaryTextColor,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Relayed packets use the cyan accent instead of the primary text colour,
                        // setting them apart from the sent and received totals.
                        Text(
                            text = meshStats.packetsRelayed.toString(),
                            color = GapporaConnectivityCyan,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    Column {
                        Text(
                            text = "In-Range Peers",
                            color = secondaryTextColor,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // This reuses discoveredPeers.size, the same source as the status line, so
                        // the two peer counts always match within one composition.
                        Text(
                            text = discoveredPeers.size.toString(),
                            color = primaryTextColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                }
            }
        }
    }
}
