/*
 * Draws a contact's profile header as one centred column: a round avatar with the name's first
 * letter, the name, the phone number and two call chips. Everything comes in as parameters, and
 * taps leave through the two callbacks.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateTextPrimary

/**
 * Top of the contact profile: initial avatar, name, phone and the voice / video call chips.
 * The call callbacks get the contact's chat id, which CallManager.startOutgoingForChat matches
 * first, as the chat screen's call buttons do (two contacts may share a name).
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ContactProfileHeader(
    contactId: String,
    contactName: String,
    displayPhoneNumber: String,
    currentTheme: AppThemeMode,
    onVoiceCallClick: (String) -> Unit,
    onVideoCallClick: (String) -> Unit,
    context: Context
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 96dp circle filled with the brand blue at 20% alpha, with the letter centred by
        // contentAlignment.
        Box(
            modifier = Modifier.size(96.dp).clip(CircleShape).background(GapporaCommBlue.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            // take(1) tolerates an empty name and leaves the circle blank; "alpha" becomes "A".
            Text(contactName.take(1).uppercase(), color = GapporaCommBlue, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        // DarkBlueTitle is used only for LIGHT_FOREST, and every other theme mode gets
        // SlateTextPrimary.
        Text(
            contactName,
            color = if (currentTheme == AppThemeMode.LIGHT_FOREST) DarkBlueTitle else SlateTextPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        // The phone string is shown exactly as passed, so any formatting is up to the caller.
        Text(displayPhoneNumber, color = GapporaConnectivityCyan, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // The chips sit 24dp apart and stay centred by the column's alignment.
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Each lambda closes over contactId, so a chip tap carries the id of the contact shown
            // in this composition.
            ActionChip(Icons.Default.Call, "Voice Call") { onVoiceCallClick(contactId) }
            ActionChip(Icons.Default.Videocam, "Video Call") { onVideoCallClick(contactId) }
        }
    }
}
