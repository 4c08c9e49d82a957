/*
 * Shows the contact-info screen for one chat. It reads chats, locked ids, blocked ids and the
 * theme from DemoDataRepository's state flows, finds the chat whose id equals contactId, and
 * derives a display name and phone line from it. The page is a scrolling column of four surfaces
 * filled by helper composables that receive those derived values. Three dialog flags and the
 * disappearing-message choice are MutableState objects remembered here. The options card receives
 * them so it can open dialogs, and the dialogs drawn after the column close them again. ActionChip
 * draws a round icon button with its label underneath.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.repository.DemoDataRepository

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactProfileScreen(
    contactId: String,
    onBackClick: () -> Unit,
    onVoiceCallClick: (String) -> Unit = {},
    onVideoCallClick: (String) -> Unit = {}
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Each collectAsState subscribes to a repository flow, so any change to chats, locks or blocks
    // recomposes the screen and recomputes the values below.
    val chats by DemoDataRepository.chats.collectAsState()
    val lockedChatIds     by DemoDataRepository.lockedChatIds.collectAsState()
    val blockedContactIds by DemoDataRepository.blockedContactIds.collectAsState()
    
    // Recomputed only when the chat list or contactId changes. The result is null when no chat has
    // this id, and every later use handles that null.
    val currentChat = remember(chats, contactId) {
        chats.find { it.id == contactId }
    }
    
    // Refresh conversations from the server whenever the contact changes
    androidx.compose.runtime.LaunchedEffect(contactId) {
        DemoDataRepository.fetchServerConversations()
    }

    // Falls back to "Contact" when no chat matches. That fallback holds no digit, so it never
    // becomes the phone line below.
    val contactName = currentChat?.title ?: "Contact"
    // Both checks are plain set or list membership tests, re-evaluated on every recomposition from
    // the collected state.
    val isLocked  = contactId in lockedChatIds
    val isBlocked = contactId in blockedContactIds

    // Security & action dialogs
    val showSafetyNumberDialog = remember { mutableStateOf(false) }
    val showAddToGroupDialog   = remember { mutableStateOf(false) }
    // Starts at "24 Hours", the first entry of the options list in the disappearing dialog, so the
    // first radio button is selected before the user picks one.
    val disappearingOption     = remember { mutableStateOf("24 Hours") }
    val showDisappearingDialog = remember { mutableStateOf(false) }

    // --- COLORS & SYSTEM MODE ---
    val currentTheme by DemoDataRepository.appTheme.collectAsState()
    
    // Keyed on currentChat and contactName only. For example, with phoneNumber null and
    // lastMessage "Online · 9876543210", the extracted text holds digits, so phone is
    // "9876543210", and the 10-character rule below turns it into "+91 9876543210".
    val displayPhoneNumber = remember(currentChat, contactName) {
        // Phone falls back in order: the chat's phoneNumber, then the text after "· " in
        // lastMessage if it holds a digit or "+", then the contact name if it holds a digit, else
        // empty. With no "· " present, substringAfter returns an empty string, so the lastMessage
        // step is skipped.
        val phone = currentChat?.phoneNumber ?: currentChat?.lastMessage?.substringAfter("· ", "")?.let { extracted -> if (extracted.contains("+") || extracted.any { it.isDigit() }) extracted else null } ?: (if (contactName.any { it.isDigit() }) contactName else "")
        
        if (phone.isNotBlank()) {
            // Length counts every character, spaces included. "98765 4321" is 10 characters and
            // gets the prefix, while an 11-character "98765 43210" is shown unchanged.
            if (phone.length == 10 && !phone.startsWith("+")) "+91 $phone"
            else phone
        } else if (contactId == "official-gappora") {
            "Official Node"
        } else {
            "Mobile Number Verified"
        }
    }

    // The title colour follows the theme: the light theme uses black and the dark themes white.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Contact Info",
                        fontWeight = FontWeight.Bold,
                        color = if (currentTheme == AppThemeMode.LIGHT_FOREST) Color.Black
                               else Color.White,
                        modifier = Modifier.semantics { heading() }
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBackClick,
                        modifier = Modifier.semantics { contentDescription = "Navigate back to chat list" }
                    ) {
                        // The description is null because the enclosing IconButton already carries
                        // one through its semantics modifier, so the icon adds no second label.
                        Icon(Icons.Rounded.ArrowBack, contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurface)
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            android.widget.Toast.makeText(
                                context, "Opening Contact More Options", android.widget.Toast.LENGTH_SHORT
                            ).show()
                        },
                        modifier = Modifier.semantics { contentDescription = "Contact options and actions" }
                    ) {
                        // The overflow button only shows a toast. It opens no menu.
                        Icon(Icons.Rounded.MoreVert, contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurface)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {

            // ── Contact Header Surface ─────────────────────
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            ) {
                // The header gets the call callbacks untouched, so the caller decides what a voice
                // or video call tap does with the contact id.
                ContactProfileHeader(
                    contactId, contactName, displayPhoneNumber, currentTheme,
                    onVoiceCallClick, onVideoCallClick, context
                )
            }

            Spacer(Modifier.height(12.dp))

            // ── Phone Details Card ──────────────────────────
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            ) {
                // This passes a State object from a second collectAsState on the same theme flow,
                // rather than the currentTheme value, so the child reads the value itself.
                ContactProfileDetailsContent(displayPhoneNumber, DemoDataRepository.appTheme.collectAsState())
            }

            Spacer(Modifier.height(12.dp))

            // ── Options Card ────────────────────────────────
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            ) {
                // The dialog flags and the timer state are passed as objects. Setting one of them
                // to true inside the options card shows the matching dialog further down.
                ContactProfileContent(
                    contactId, context, isLocked, showDisappearingDialog,
                    disappearingOption, showSafetyNumberDialog, showAddToGroupDialog, contactName
                )
            }

            Spacer(Modifier.height(12.dp))

            // ── Dangerous Actions ───────────────────────────
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            ) {
                // Receives the precomputed isBlocked flag together with the id, name and context.
                BlockAndReportContent(contactId, context, isBlocked, contactName)
            }

            Spacer(Modifier.height(30.dp))
        }

        // ── Dialogs Hub ──────────────────────────────
        if (showSafetyNumberDialog.value) {
            // Verify only shows a toast and closes the dialog. No repository state is changed
            // here.
            AlertDialog(
                onDismissRequest = { showSafetyNumberDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        android.widget.Toast.makeText(context, "Verified! Security status updated.", android.widget.Toast.LENGTH_SHORT).show()
                        showSafetyNumberDialog.value = false
                    }) { Text("Verify") }
                },
                dismissButton = {
                    TextButton(onClick = { showSafetyNumberDialog.value = false }) { Text("Cancel") }
                },
                title = { Text("Safety Numbers") },
                text = { Text("Your safety number with this contact is: \n\n47293 28472 39823") },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }

        if (showDisappearingDialog.value) {
            // A radio button appears selected only when disappearingOption equals one of these
            // strings exactly.
            val options = listOf("24 Hours", "7 Days", "90 Days", "Off")
            // The empty confirmButton leaves only Cancel. Tapping a row applies the choice and
            // closes the dialog in one step.
            AlertDialog(
                onDismissRequest = { showDisappearingDialog.value = false },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { showDisappearingDialog.value = false }) { Text("Cancel") }
                },
                title = { Text("Disappearing Messages") },
                text = {
                    Column {
                        options.forEach { opt ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { 
                                        // The new choice is stored before the dialog closes, so
                                        // the next time the dialog opens it shows this option
                                        // selected.
                                        disappearingOption.value = opt
                                        showDisappearingDialog.value = false
                                        android.widget.Toast.makeText(context, "Timer configured for $opt", android.widget.Toast.LENGTH_SHORT).show()
                                    }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A null onClick makes the radio button display-only, so taps land
                                // on the Row's clickable and the whole row is the touch target.
                                RadioButton(
                                    selected = opt == disappearingOption.value,
                                    onClick = null
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(text = opt)
                            }
                        }
                    }
                },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }

        if (showAddToGroupDialog.value) {
            // GroupSelectionContent is given the showAddToGroupDialog state, so it can close this
            // dialog itself after a group is chosen.
            AlertDialog(
                onDismissRequest = { showAddToGroupDialog.value = false },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { showAddToGroupDialog.value = false }) { Text("Cancel") }
                },
                title = { Text("Add to Group") },
                text = {
                    GroupSelectionContent(contactName, context, showAddToGroupDialog, contactId)
                },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }
    }
}

/**
 * Clip comes before clickable, so the press ripple follows the 12dp rounded corners. Padding comes
 * after clickable, so the padded area also receives taps.
 */
@Composable
fun ActionChip(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Draws a 44dp circle filled with the theme's surfaceVariant, with a 22dp icon centred
        // inside it.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            // The label doubles as the icon's content description. The tint is a fixed theme
            // constant rather than a colorScheme role.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = chat.nco.app.ui.theme.GapporaConnectivityCyan
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        // The text colour is a fixed constant, not a colorScheme value, so it does not change with
        // the theme mode.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            color = chat.nco.app.ui.theme.SlateTextPrimary
        )
    }
}
