/*
 * Holds a composable lambda in a value rather than a declared function, so it can be passed
 * straight to any parameter of composable function type. It renders a scrollable column with one
 * intro paragraph followed by one PermissionDetailRow call per permission. Each call passes an
 * icon, a heading and an explanation. The rows appear in the order of the calls.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.SlateTextSecondary

internal val PermissionsTransparencyBody = @Composable {
                // verticalScroll lets the column grow past the height its host allows, and
                // rememberScrollState keeps the scroll offset across recompositions. Because
                // padding comes after the scroll modifier, the 4dp sits inside the scrolled
                // content and moves with it rather than staying fixed at the edges.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The secondary slate color and bodySmall style set this lead-in text apart
                    // from the rows below it.
                    Text("Gappora requests permissions only to enable core functionality. We adhere strictly to Google Play Store & Indian telecom guidelines. No permission is used for hidden tracking.", color = SlateTextSecondary, style = MaterialTheme.typography.bodySmall)
                    
                    // Adding or removing a permission means adding or deleting one call here,
                    // which also adds or removes one 14dp gap.
                    PermissionDetailRow(Icons.Default.SimCard, "Phone State & Numbers", "Used for hardware SIM binding to prevent account takeover and SIM-swap fraud. Essential for carrier-grade identity verification.")
                    PermissionDetailRow(Icons.Default.Contacts, "Address Book / Contacts", "Used locally to discover which of your friends are already on Gappora using cryptographic hashes. Your contact list is never uploaded for advertising.")
                    PermissionDetailRow(Icons.Default.Mic, "Microphone", "Used for high-definition live voice and video calling, voice messages, and optional on-device live translation. Audio is never recorded on servers.")
                    PermissionDetailRow(Icons.Default.CameraAlt, "Camera", "Used for live video calling and capturing photos/videos for ephemeral 24-hour status stories.")
                    PermissionDetailRow(Icons.Default.Bluetooth, "Bluetooth & Nearby Devices", "Used strictly for offline peer-to-peer discovery and low-network mesh relay when cellular internet is unavailable.")
                    PermissionDetailRow(Icons.Default.Notifications, "Notifications", "Used to alert you of incoming calls, new messages, and urgent security notifications.")
                }
            }
