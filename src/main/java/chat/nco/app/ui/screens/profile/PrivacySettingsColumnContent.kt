/*
 * Draws the privacy settings panel: a header, four labelled switches and a button that resets
 * initial consent. Each switch shows the current value of its State and hands the newly chosen
 * value to a matching handler, along with the States of the other settings. The nearbyDiscovery
 * State has no switch of its own but is passed to every handler. The panel only reads the States,
 * so a switch shows a new position only once its State's value changes.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.AccentRed
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/**
 * Declared on ColumnScope, so it can only be called inside a Column's content. The three colours
 * are passed in from the caller and are not taken from the theme, so the panel follows whatever
 * palette its parent uses.
 */
@Composable
internal fun ColumnScope.PrivacySettingsColumnContent(
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    presence: State<Boolean>,
    meshRelay: State<Boolean>,
    nearbyDiscovery: State<Boolean>,
    groupInvites: State<Boolean>,
    readReceipts: State<Boolean>,
    context: Context
) {
    // A nested Column carries the 18dp padding and top, start alignment, so the caller's
    // ColumnScope arrangement does not apply to these rows.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null contentDescription leaves the icon out of accessibility output, so the
            // title text beside it carries the meaning.
            Icon(Icons.Default.Security, contentDescription = null, tint = GapporaConnectivityCyan)
            Spacer(Modifier.width(10.dp))
            Text("Privacy & Consent (गोपनीयता व सहमति)", color = primaryTextColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(6.dp))
        Text("आपकी सहमति के बिना कोई भी डेटा साझा नहीं होता। आप जब चाहें किसी भी विकल्प को बदल सकते हैं।", color = secondaryTextColor, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(14.dp))

        // Reading presence.value here makes this composable recompose when that State changes,
        // which keeps the switch in sync.
        PrivacyToggleRow(
            title = "Share Office / App Presence (उपस्थिति)",
            subtitle = "केवल ऐप खुला रहने पर अंतिम सक्रिय समय दिखाएं",
            checked = presence.value,
            primaryTextColor = primaryTextColor,
            secondaryTextColor = secondaryTextColor
        ) {
            // Here `it` is the new checked value from the row. The handler gets every State except
            // presence, the one being changed.
            onOfficePresenceChanged(
                meshRelay = meshRelay,
                nearbyDiscovery = nearbyDiscovery,
                groupInvites = groupInvites,
                readReceipts = readReceipts,
                it = it
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = dividerColor)
        PrivacyToggleRow(
            title = "Offline Mesh Relay (एन्क्रिप्टेड रिले)",
            subtitle = "पास के Gappora डिवाइसेस को एन्क्रिप्टेड पैकेट रिले करने की अनुमति दें",
            checked = meshRelay.value,
            primaryTextColor = primaryTextColor,
            secondaryTextColor = secondaryTextColor
        ) {
            // Gets every State except meshRelay, plus the new value, so the handler can take the
            // other settings into account.
            onMeshRelayChanged(
                presence = presence,
                nearbyDiscovery = nearbyDiscovery,
                groupInvites = groupInvites,
                readReceipts = readReceipts,
                it = it
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = dividerColor)
        PrivacyToggleRow(
            title = "Require Consent for Group Invites",
            subtitle = "बंद होने पर कोई भी आपको बिना निमंत्रण सहमति के ग्रुप में नहीं जोड़ सकता",
            checked = groupInvites.value,
            primaryTextColor = primaryTextColor,
            secondaryTextColor = secondaryTextColor
        ) {
            // Gets every State except groupInvites, with the new value forwarded as `it`.
            onGroupInvitesChanged(
                presence = presence,
                meshRelay = meshRelay,
                nearbyDiscovery = nearbyDiscovery,
                readReceipts = readReceipts,
                it = it
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = dividerColor)
        PrivacyToggleRow(
            title = "Read Receipts (ब्लू टिक)",
            subtitle = "संदेश पढ़े जाने की पुष्टि (Read Receipt) प्रेषक को भेजें",
            checked = readReceipts.value,
            primaryTextColor = primaryTextColor,
            secondaryTextColor = secondaryTextColor
        ) {
            // Gets every State except readReceipts. The same pattern holds for all four rows: each
            // handler receives the other four States.
            onReadReceiptsChanged(
                presence = presence,
                meshRelay = meshRelay,
                nearbyDiscovery = nearbyDiscovery,
                groupInvites = groupInvites,
                it = it
            )
        }

        Spacer(Modifier.height(12.dp))
        // The Context passed to the panel is used only here, for onResetConsent. AccentRed as the
        // content colour sets this action apart from the switches above it.
        TextButton(
            onClick = { onResetConsent(context) },
            colors = ButtonDefaults.textButtonColors(contentColor = AccentRed)
        ) {
            Text("Reset Initial Consent (पहली सहमति रीसेट करें)")
        }
    }
}
