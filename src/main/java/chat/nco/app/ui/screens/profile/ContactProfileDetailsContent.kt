/*
 * Renders the about-and-phone section of a contact profile as one padded column: a cyan heading,
 * the phone number, a literal tagline and timestamp line, a divider, then a row pairing a presence
 * label with a status badge. Only the phone number and the theme come from the caller, and every
 * other string is literal. The theme arrives as a State and is read through .value during
 * composition, so the phone number's color recomposes when the mode changes.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Stateless composable: it only reads the theme State passed in by the caller and never writes to
 * it.
 */
@Composable
internal fun ContactProfileDetailsContent(contactPhone: String, currentTheme: State<AppThemeMode>) {
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "About & Phone Number",
            color = GapporaConnectivityCyan,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.height(8.dp))
        // The phone color depends on the theme: LIGHT_FOREST gets DarkBlueTitle, and any other
        // mode gets SlateTextPrimary.
        Text(
            text = contactPhone,
            color = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) DarkBlueTitle else SlateTextPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Jai Hind 🇮🇳 · Sovereign Private Messaging on Gappora",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(4.dp))
        // Hardcoded text that is not derived from the contact passed in.
        Text(
            text = "Nov 1, 2026",
            color = SlateTextSecondary,
            style = MaterialTheme.typography.labelSmall
        )

        // The divider's vertical padding gives the spacing above and below it, so no Spacers
        // surround it.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 12.dp),
            color = SlateDivider
        )

        // SpaceBetween pushes the label column to the start and the status text to the end of the
        // full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                Text("Online Presence & Last Seen", color = SlateTextPrimary, style = MaterialTheme.typography.bodyMedium)
                Text("Subject to user's granular consent privacy settings", color = SlateTextSecondary, style = MaterialTheme.typography.labelSmall)
            }
            // The status text is a literal and is not read from any presence data.
            Text("Online 🟢", color = GapporaConnectivityCyan, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
    }
}
