/*
 * Draws the nearby-chat part of the chats screen. A bordered status card is always shown first.
 * Below it, the code shows either an "off" notice or, when discovery is on, a Bluetooth header, a
 * discovery status strip and the device list or an empty placeholder. Only the discovery flag and
 * the device list are read here, and both are read through State holders, so Compose recomposes
 * this body when they change. The Bluetooth state, both launchers, the context, the click callback
 * and the radar dialog flag are passed unchanged to the child composables.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.net.NearbyBleDiscovery
import chat.nco.app.data.net.NearbyPeerDevice
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan

// ── Main body: status card + nearby devices list or empty state ──────────────

@Suppress("LongParameterList", "LongMethod", "MaxLineLength")
@Composable
internal fun ChatsScreenBody(
    nearbyDevices: State<List<NearbyPeerDevice>>,
    privacyNearbyDiscovery: State<Boolean>,
    bluetoothState: State<NearbyBleDiscovery.Availability>,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bluetoothEnableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    cardVariantBg: Color,
    secondaryTextColor: Color,
    primaryTextColor: Color,
    onChatClick: (String) -> Unit,
    showNearbyRadarDialog: MutableState<Boolean>,
) {

    // The 480dp height cap bounds the whole section. The device list uses its weight to take only
    // the space left under that cap, so a long list scrolls inside the list instead of growing the
    // screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 480.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Reading the value here ties this scope to the discovery flag. Flipping the flag
        // recomposes the body and switches between the two branches below.
        val nearbyOn = privacyNearbyDiscovery.value
        // The card border doubles as a status hint: it is half-opaque cyan while discovery is on
        // and a faint grey while it is off.
        val nearbyBorderColor = if (nearbyOn) {
            GapporaConnectivityCyan.copy(alpha = 0.5f)
        } else {
            Color.Gray.copy(alpha = 0.25f)
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = cardVariantBg,
            ),
            border = BorderStroke(1.dp, nearbyBorderColor),
        ) {
            // The card content gets the State holder rather than nearbyOn, so it reads the flag
            // itself and stays current on its own recomposition.
            ChatsScreenCardContent(
                secondaryTextColor = secondaryTextColor,
                primaryTextColor = primaryTextColor,
                privacyNearbyDiscovery = privacyNearbyDiscovery,
            )
        }

        when {
            // In this branch neither the Bluetooth header nor the device list is composed. Their
            // launchers and device data are therefore unused until discovery is switched on.
            !nearbyOn -> {
                // Nearby discovery is off: show an off state prompting the user to switch it on.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            imageVector = Icons.Default.WifiOff,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = secondaryTextColor,
                        )
                        // Spacer is written with its full package name because it is not among
                        // this file's imports.
                        androidx.compose.foundation.layout.Spacer(
                            modifier = Modifier.height(8.dp),
                        )
                        // Bold headline of the off state, in the primary text colour so it stands
                        // out from the hint below.
                        Text(
                            text = "Local Mesh Khoj Abhi Band Hai",
                            color = primaryTextColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Secondary hint under the headline, styled smaller and in the secondary
                        // colour.
                        Text(
                            text = "Paas ke phones ko dekhne aur chat karne ke liye upar switch ON karein.",
                            color = secondaryTextColor,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            else -> {
                // Nearby ON: Bluetooth prompt + status + devices or empty state.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = cardVariantBg,
                ) {
                    // The permission and enable launchers are only handed on here. This body never
                    // launches them itself, so any Bluetooth prompt starts from the header.
                    ChatsScreenHeader(
                        secondaryTextColor = secondaryTextColor,
                        bluetoothState = bluetoothState,
                        bluetoothPermissionLauncher = bluetoothPermissionLauncher,
                        bluetoothEnableLauncher = bluetoothEnableLauncher,
                    )
                }

                // The blue tinted strip at 12% alpha with a solid blue border sets the discovery
                // status apart from the neutral header surface above it.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = GapporaCommBlue.copy(alpha = 0.12f),
                    border = BorderStroke(1.dp, GapporaCommBlue),
                ) {
                    // The status strip receives the whole State list and is shown whether or not
                    // any devices were found, so it also appears above the empty placeholder.
                    ChatsScreenNearbyStatus(nearbyDevices = nearbyDevices)
                }

                // This snapshot is used only to choose between the placeholder and the list. The
                // lazy content below reads the State holder on its own.
                val devices = nearbyDevices.value
                // An empty list shows the placeholder. One or more devices switch to the scrolling
                // list, and if the list empties again, recomposition brings the placeholder back.
                if (devices.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 30.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                imageVector = Icons.Default.WifiTethering,
                                contentDescription = null,
                                modifier = Modifier.size(40.dp),
                                tint = secondaryTextColor,
                            )
                            androidx.compose.foundation.layout.Spacer(
                                modifier = Modifier.height(8.dp),
                            )
                            // First line of the empty state, telling the user that no devices are
                            // currently detected.
                            Text(
                                text = "No nearby devices currently detected",
                                color = secondaryTextColor,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Follow-up hint about the conditions the other phone must meet before
                            // it can be detected.
                            Text(
                                text = "Dusre phone me bhi Nearby ON ho, aur dono same Wi-Fi par ya Bluetooth ke paas hon",
                                color = secondaryTextColor,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                } else {
                    // weight(1f, fill = false) lets the list take at most the height left under
                    // the 480dp cap and shrink to fit when it has few items. For example, if the
                    // card, header and strip use about 250dp, the list can grow to roughly the
                    // remaining 230dp less spacing, then scrolls.
                    LazyColumn(
                        modifier = Modifier.weight(1f, fill = false),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // ChatsScreenLazyContent returns a function that takes the list scope.
                        // Calling it with this adds its items directly to this LazyColumn, with
                        // the device State, colours, callback and dialog flag passed along.
                        ChatsScreenLazyContent(
                            nearbyDevicesState = nearbyDevices,
                            cardVariantBg = cardVariantBg,
                            secondaryTextColor = secondaryTextColor,
                            primaryTextColor = primaryTextColor,
                            context = context,
                            onChatClick = onChatClick,
                            showNearbyRadarDialogState = showNearbyRadarDialog,
                        )(this)
                    }
                }
            }
        }
    }
}
