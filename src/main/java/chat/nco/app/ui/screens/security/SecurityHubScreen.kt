/*
 * Builds the Security Hub page. It picks a light or dark palette from the repository's current
 * theme and turns the mesh manager's running flag, peer list and stats into Compose state. It
 * hands these, with a permission launcher, to the mesh card. A second list item holds the Locked
 * Chats card. Back and Locked Chats navigation go through the caller's lambdas. The mesh starts
 * only from the launcher's result callback, after the permission request returns.
 */
package chat.nco.app.ui.screens.security

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaLightBackground
import chat.nco.app.ui.theme.GapporaLightSurface
import chat.nco.app.ui.theme.GapporaLightSurfaceVariant
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateSurfaceVariant
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary
import chat.nco.connectivity.bluetooth.BluetoothMeshManager

/**
 * The security hub (route "security_hub"): the offline Bluetooth mesh card, which starts the mesh
 * once its permissions are granted, and the Locked Chats card, which opens their settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SecurityHubScreen(
    onBackClick: () -> Unit,
    onLockedChatsSettingsClick: () -> Unit
) {
    // The same context is used to get the mesh singleton and to show the failure toast.
    val context = LocalContext.current
    // collectAsState recomposes this screen on every theme change. Only LIGHT_FOREST counts as
    // light, and every other mode gets the Slate palette.
    val isLight = DemoDataRepository.appTheme.collectAsState().value == AppThemeMode.LIGHT_FOREST
    val cardBg = if (isLight) GapporaLightSurface else SlateSurface
    val cardVariantBg = if (isLight) GapporaLightSurfaceVariant else SlateSurfaceVariant
    val primaryTextColor = if (isLight) DarkBlueTitle else SlateTextPrimary
    // In light mode the secondary text uses a literal grey instead of a named theme colour.
    val secondaryTextColor = if (isLight) Color(0xFF4A5568) else SlateTextSecondary

    // remember keeps one manager reference across recompositions, so getInstance runs only when
    // this screen first enters composition.
    val mesh = remember { BluetoothMeshManager.getInstance(context) }
    // These State objects are passed to the card without reading .value here. The reads then
    // happen inside the card, so mesh updates do not subscribe this whole screen body.
    val isMeshRunning = mesh.isMeshRunning.collectAsState()
    val discoveredPeers = mesh.discoveredPeers.collectAsState()
    val meshStats = mesh.meshStats.collectAsState()
    // The mesh card's switch asks for the Bluetooth permissions; the mesh starts once they are granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it } && !mesh.startMesh()) {
            // The toast appears only when every requested permission was granted but startMesh
            // returned false. For example, if one of two permissions is denied, all() is false,
            // the mesh is not started, and nothing is shown.
            Toast.makeText(context, "Bluetooth is off or unavailable", Toast.LENGTH_SHORT).show()
        }
    }

    // In dark mode the page background comes from the Material colour scheme, while the bars and
    // cards use the Slate colours.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Security Hub (सुरक्षा केंद्र)", fontWeight = FontWeight.Bold, color = primaryTextColor) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // The auto-mirrored arrow flips in right-to-left layouts.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = primaryTextColor)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardBg)
            )
        },
        containerColor = if (isLight) GapporaLightBackground else MaterialTheme.colorScheme.background
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                // Both cards share the 16 dp rounded shape and cardBg, so the list looks the same
                // in either theme.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = cardBg)
                ) {
                    // The call takes its arguments by position, so their order must match its
                    // parameters. Its result is then invoked with the card's ColumnScope (this),
                    // so the mesh content is laid out inside the card's column.
                    SecurityHubCardContent(
                        secondaryTextColor, cardVariantBg, isMeshRunning, primaryTextColor, discoveredPeers, context,
                        permissionLauncher, meshStats
                    )(this)
                }
            }
            // The Locked Chats item gets the navigation callback directly; tapping it leaves this
            // screen through onLockedChatsSettingsClick.
            item { LockedChatsCardItem(onLockedChatsSettingsClick, cardBg, secondaryTextColor, primaryTextColor) }
        }
    }
}
