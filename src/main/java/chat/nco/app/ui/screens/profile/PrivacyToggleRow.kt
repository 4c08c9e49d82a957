/*
 * Provides the row used for each consent switch on the privacy card, plus small handler functions
 * that forward switch changes. PrivacyToggleRow keeps no state. Its position comes from checked
 * and its changes go to onCheckedChange, so a row moves only when the caller passes a new value.
 * Each on…Changed handler builds a toggle action from the four flags other than its own and calls
 * it right away with the new value. onResetConsent builds a reset action from a Context and calls
 * it with no arguments. Every call creates a fresh action object.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import chat.nco.app.ui.theme.GapporaCommBlue

/** One consent row of the privacy card: title, explanation and its switch. */
@Composable
internal fun PrivacyToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the texts all width the switch does not need, so a long subtitle wraps
        // instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = primaryTextColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, color = secondaryTextColor, style = MaterialTheme.typography.bodySmall)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = GapporaCommBlue)
        )
    }
}

// The privacy card's handlers, under the names and parameters PrivacySettingsColumnContent calls
// them with; each hands the new value and the other four flags to its toggle action.

internal fun onOfficePresenceChanged(meshRelay: State<Boolean>, nearbyDiscovery: State<Boolean>, groupInvites: State<Boolean>, readReceipts: State<Boolean>, it: Boolean) =
    PresenceToggleAction(meshRelay, nearbyDiscovery, groupInvites, readReceipts)(it)

/**
 * All four flags share the type State<Boolean>, so swapping two arguments here still compiles. The
 * order must match what the action expects.
 */
internal fun onMeshRelayChanged(presence: State<Boolean>, nearbyDiscovery: State<Boolean>, groupInvites: State<Boolean>, readReceipts: State<Boolean>, it: Boolean) =
    MeshRelayToggleAction(presence, nearbyDiscovery, groupInvites, readReceipts)(it)

/**
 * The group-invites action gets presence, meshRelay, nearbyDiscovery and readReceipts in that
 * order. Its own flag is left out because the new value arrives as it.
 */
internal fun onGroupInvitesChanged(presence: State<Boolean>, meshRelay: State<Boolean>, nearbyDiscovery: State<Boolean>, readReceipts: State<Boolean>, it: Boolean) =
    PrivacyGroupInvitesToggle(presence, meshRelay, nearbyDiscovery, readReceipts)(it)

/**
 * The read-receipts action receives the four other flags, with groupInvites last. The new switch
 * position is applied through the trailing call.
 */
internal fun onReadReceiptsChanged(presence: State<Boolean>, meshRelay: State<Boolean>, nearbyDiscovery: State<Boolean>, groupInvites: State<Boolean>, it: Boolean) =
    PrivacyReadReceiptsToggle(presence, meshRelay, nearbyDiscovery, groupInvites)(it)

/**
 * The Context is supplied at click time rather than held by the handler.
 */
internal fun onResetConsent(context: Context) = ResetPrivacyAction(context)()
