/*
 * Linked devices screen: a top bar with a back button, an "ACTIVE SESSIONS" label, one card whose
 * body is LinkedDeviceCardContent, and a note on syncing. Colours are picked on each composition
 * from the repository's appTheme flow. The top bar and the card share the same cardBg, so the two
 * always match. The screen holds no state, and leaving it is up to onBackClick.
 */
package chat.nco.app.ui.screens.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.GapporaLightBackground
import chat.nco.app.ui.theme.GapporaLightSurface
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/** The linked devices screen (route "linked_devices"): the web / desktop client linked to this phone. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkedDevicesScreen(onBackClick: () -> Unit) {
    // collectAsState recomposes the screen when the theme changes. Only LIGHT_FOREST selects the
    // light palette; every other mode gets the slate one.
    val isLight = DemoDataRepository.appTheme.collectAsState().value == AppThemeMode.LIGHT_FOREST
    val cardBg = if (isLight) GapporaLightSurface else SlateSurface
    val primaryTextColor = if (isLight) DarkBlueTitle else SlateTextPrimary
    // In light mode this is a fixed colour literal rather than a theme value; dark mode uses the
    // slate secondary text colour.
    val secondaryTextColor = if (isLight) Color(0xFF4A5568) else SlateTextSecondary

    // The Scaffold's padding is applied before the 16.dp content padding, so the column starts
    // below the top bar. The light background comes from GapporaLightBackground, and other modes
    // use the Material theme background.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Linked Devices (लिंक्ड डिवाइस)", fontWeight = FontWeight.Bold, color = primaryTextColor) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // The icon is tinted with the primary text colour, so it follows the theme
                        // like the title does.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = primaryTextColor)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardBg)
            )
        },
        containerColor = if (isLight) GapporaLightBackground else MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                "ACTIVE SESSIONS",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = GapporaConnectivityCyan
            )
            // The card gets its background here, while LinkedDeviceCardContent receives only the
            // two text colours.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = cardBg)
            ) {
                // The same colours the screen derived from the theme are handed down, so the card
                // body switches palettes along with the rest of the screen.
                LinkedDeviceCardContent(primaryTextColor, secondaryTextColor)
            }
            Text(
                "Messages on linked devices are synced end-to-end encrypted from this phone.",
                style = MaterialTheme.typography.bodySmall,
                color = secondaryTextColor
            )
        }
    }
}
