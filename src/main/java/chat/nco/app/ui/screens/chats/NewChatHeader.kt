/*
 * Draws a header row for starting a direct chat by number: a blue circular badge holding a white
 * person-add icon, a 12 dp gap, then a bold title above a small hint line. The class keeps a State
 * of the app theme mode and reads it while composing, so both text colors follow the current
 * theme.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Reading currentTheme.value inside invoke subscribes this composition to the State, so a theme
 * change recomposes the header with new text colors.
 */
internal class NewChatHeader(private val currentTheme: State<AppThemeMode>) {
    @Composable
    operator fun invoke() {
        // New Chat Header
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Clip comes before background so the blue fill is painted as a 38 dp circle; in the
            // reverse order the fill would be a square.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(GapporaCommBlue),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.PersonAdd,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(20.dp)
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("New Direct Chat by Number (नया नंबर दर्ज करें)",
                    color = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) DarkBlueTitle else SlateTextPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium)
                Text("Type 10-digit phone number or pick contact below",
                    color = if (currentTheme.value == AppThemeMode.LIGHT_FOREST) Color(0xFF64748B) else SlateTextSecondary,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
