/*
 * Renders one pending invitation as a small card: a title, a fixed explanatory sentence and
 * Accept/Decline buttons side by side. Text colours depend on whether the current theme is
 * LIGHT_FOREST, read through the State on each recomposition. Accept hands the invitation and the
 * onChatClick callback to acceptInvitation in DemoDataRepository. Decline hands only the
 * invitation id to declineInvitation. What either action does afterwards is left to the
 * repository.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.net.PendingInvitation
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary
import chat.nco.app.data.repository.DemoDataRepository.acceptInvitation
import chat.nco.app.data.repository.DemoDataRepository.declineInvitation

@Composable
internal fun ChatsScreenInvitationContent(
    inv: PendingInvitation,
    currentTheme: State<AppThemeMode>,
    onChatClick: (String) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(10.dp)
    ) {
        // A blank title (empty or whitespace only) falls back to naming the inviter, so an
        // inviterUsername of "u1" shows "Direct Chat from u1".
        Text(
            text = inv.title.ifBlank { "Direct Chat from ${inv.inviterUsername}" },
            color = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) DarkBlueTitle else SlateTextPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        // The fixed Hindi sentence uses a literal slate grey in LIGHT_FOREST and
        // SlateTextSecondary otherwise.
        Text(
            text = "इस यूज़र ने आपके साथ सुरक्षित चैट शुरू करने का अनुरोध भेजा है।",
            color = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) Color(0xFF64748B) else SlateTextSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
        ) {
            // remember keyed on inv and onChatClick keeps the same click lambda across
            // recompositions until either key changes. Weight 1f on both buttons splits the row
            // width equally, after the 10.dp gap between them.
            Button(
                onClick = remember(inv, onChatClick) { { acceptInvitation(inv, onChatClick) } },
                modifier = Modifier.weight(1f),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = GapporaCommBlue),
                contentPadding = PaddingValues(vertical = 6.dp, horizontal = 0.dp),
                content = { Text("Accept") }
            )
            // Keyed only on inv because the lambda captures just inv.id. The red content colour
            // sets this button apart as the rejecting action.
            OutlinedButton(
                onClick = remember(inv) { { declineInvitation(inv.id) } },
                modifier = Modifier.weight(1f),
                colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(contentColor = Color.Red),
                contentPadding = PaddingValues(vertical = 6.dp, horizontal = 0.dp),
                content = { Text("Decline") }
            )
        }
    }
}
