/*
 * Renders the locked-chats settings page in Jetpack Compose and routes every user choice back to
 * LockedChatsManager. The screen reads the authentication mode, the stored auto-lock timeout and
 * whether a password exists from the manager's state flows, and reads the app theme from
 * DemoDataRepository. The radio buttons and labels are drawn from those values, so a selection
 * only shows once the manager emits the new value. Local remembered flags open two dialogs. One
 * checks the typed password and calls setAppPassword. The other confirms a reset before calling
 * resetAppPasswordAndRemoveLocks.
 */
package chat.nco.app.ui.screens.profile

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.security.AutoLockTimeout
import chat.nco.app.data.security.LockedChatsAuthMode
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.ui.theme.AccentRed
import chat.nco.app.ui.theme.DarkBlueTitle
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.GapporaEcoGreen
import chat.nco.app.ui.theme.GapporaLightBackground
import chat.nco.app.ui.theme.GapporaLightSurface
import chat.nco.app.ui.theme.SlateSurface
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Settings screen for configuring and managing the Locked Chats vault.
 * Supports biometric authentication, local password setup/change,
 * lock timeout choices, and security disclosures.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LockedChatsSettingsScreen(
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // Collecting the theme flow recomposes the whole screen when the theme changes, so every color
    // picked below follows the current mode.
    val currentTheme by DemoDataRepository.appTheme.collectAsState()
    // Only LIGHT_FOREST counts as light here; every other AppThemeMode value falls through to the
    // dark palette in the color choices below.
    val isLight = currentTheme == AppThemeMode.LIGHT_FOREST

    // These three flows are the single source for which radio is checked and which texts and cards
    // appear; the screen keeps no copy of them.
    val authMode by LockedChatsManager.authMode.collectAsState()
    val lockTimeoutMs by LockedChatsManager.lockTimeoutMs.collectAsState()
    val isPasswordSet by LockedChatsManager.isPasswordSet.collectAsState()

    // The dialog flags and typed inputs live only in this composition through remember, so leaving
    // the screen discards them. A configuration change that recreates the activity also discards
    // them.
    var showPasswordDialog by remember { mutableStateOf(false) }
    var passwordInput by remember { mutableStateOf("") }
    var confirmPasswordInput by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf<String?>(null) }
    var showResetConfirmationDialog by remember { mutableStateOf(false) }

    // Biometric hardware availability lookup
    val biometricAvail = remember {
        // remember has no key here, so availability is checked once when the screen enters
        // composition. The result is reused until the screen leaves, even if the device's
        // biometric setup changes meanwhile.
        LockedChatsManager.checkBiometricAvailability(context)
    }

    // The light branch uses a fixed theme color. The dark branch takes the background from the
    // active Material color scheme.
    val bgColor = if (isLight) GapporaLightBackground else androidx.compose.material3.MaterialTheme.colorScheme.background
    val cardBg = if (isLight) GapporaLightSurface else SlateSurface
    val primaryTextColor = if (isLight) DarkBlueTitle else SlateTextPrimary
    // The light-mode secondary color is a fixed literal, while the dark mode uses the shared
    // SlateTextSecondary token.
    val secondaryTextColor = if (isLight) Color(0xFF4A5568) else SlateTextSecondary

    // The body modifiers run in order: the Scaffold inset first, then scrolling, then the 16dp
    // padding. That order keeps content below the top bar and lets the inner padding scroll with
    // the cards.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "LOCKED CHATS SETTINGS (सुरक्षित चैट नियंत्रण)",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        color = primaryTextColor
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // Tapping back only invokes the caller's onNavigateBack; the screen does
                        // no cleanup of its own before leaving.
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = primaryTextColor)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (isLight) GapporaLightSurface else SlateSurface
                )
            )
        },
        containerColor = bgColor
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Authentication Methods Section Card
            Text(
                text = "AUTHENTICATION METHOD (प्रमाणीकरण विधि)",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = GapporaConnectivityCyan
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                shape = RoundedCornerShape(14.dp)
            ) {
                // The card body is a single column, with the biometric row, a divider, the
                // password row and the set/change button stacked in that order.
                Column(modifier = Modifier.padding(16.dp)) {
                    // Biometric Selection
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // weight(1f) makes the text column take all width left after the radio
                        // button, so the radio stays pinned at the row's end however long the
                        // status message is.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Biometric (Fingerprint / Face ID)",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold
                            )
                            // When biometrics are unavailable, the manager's own message is shown
                            // in place of the ready text, so the user sees the reason it reports.
                            Text(
                                text = if (biometricAvail.isAvailable) "Sensor active and ready." else biometricAvail.message,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (biometricAvail.isAvailable) GapporaEcoGreen else secondaryTextColor
                            )
                        }
                        // This click is not gated on biometricAvail. The BIOMETRIC choice is
                        // handed to the manager even when the sensor check above failed, and the
                        // manager decides what to keep.
                        RadioButton(
                            selected = authMode == LockedChatsAuthMode.BIOMETRIC,
                            onClick = { LockedChatsManager.setAuthMode(LockedChatsAuthMode.BIOMETRIC) }
                        )
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = secondaryTextColor.copy(alpha = 0.2f))

                    // In-App Password Selection
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Local Password (Secure PBKDF2)",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = if (isPasswordSet) "Password hash stored securely." else "No password set.",
                                style = MaterialTheme.typography.bodySmall,
                                color = secondaryTextColor
                            )
                        }
                        // Selecting PASSWORD is two-stage. With a password already stored, the
                        // mode switches at once. Without one, the mode is left unchanged and the
                        // set-password dialog opens instead.
                        RadioButton(
                            selected = authMode == LockedChatsAuthMode.PASSWORD,
                            onClick = {
                                if (isPasswordSet) {
                                    LockedChatsManager.setAuthMode(LockedChatsAuthMode.PASSWORD)
                                } else {
                                    // Inputs and the error are cleared before opening, so a
                                    // previous attempt's text or message never shows in a fresh
                                    // dialog. The button below does the same reset.
                                    passwordInput = ""
                                    confirmPasswordInput = ""
                                    passwordError = null
                                    showPasswordDialog = true
                                }
                            }
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))
                    // This button opens the same dialog whether or not a password exists. Only the
                    // label, and the dialog title, switch between set and change based on
                    // isPasswordSet.
                    Button(
                        onClick = {
                            passwordInput = ""
                            confirmPasswordInput = ""
                            passwordError = null
                            showPasswordDialog = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(if (isPasswordSet) "Change App Password" else "Set App Password", color = Color.White)
                    }
                }
            }

            // Timeout Selection Section
            Text(
                text = "AUTO-LOCK TIMEOUT (स्वचालित पुनः लॉक समय)",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = GapporaConnectivityCyan
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                shape = RoundedCornerShape(14.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Each pair couples an AutoLockTimeout value with its label. The list order is
                    // the order the radios appear in, top to bottom.
                    val options = listOf(
                        AutoLockTimeout.IMMEDIATELY to "Immediately (Recommended)",
                        AutoLockTimeout.ONE_MINUTE to "After 1 Minute",
                        AutoLockTimeout.FIVE_MINUTES to "After 5 Minutes",
                        AutoLockTimeout.THIRTY_MINUTES to "After 30 Minutes"
                    )
                    // A radio is checked only when the stored timeout equals its value. A stored
                    // value matching none of the four leaves every radio unchecked.
                    options.forEach { (timeoutVal, labelStr) ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Tapping writes the value straight to the manager. The checked state
                            // then moves when lockTimeoutMs emits the new value.
                            RadioButton(
                                selected = lockTimeoutMs == timeoutVal,
                                onClick = { LockedChatsManager.setLockTimeout(timeoutVal) }
                            )
                            Text(
                                text = labelStr,
                                style = MaterialTheme.typography.bodySmall,
                                color = primaryTextColor
                            )
                        }
                    }
                }
            }

            // Security Warning Section
            Text(
                text = "SECURITY & PRIVACY DISCLOSURE (ईमानदार प्रकटीकरण)",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = GapporaConnectivityCyan
            )
            // This card is static text with no controls; nothing in it reads or changes manager
            // state.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                shape = RoundedCornerShape(14.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        // The 2dp top padding nudges the shield glyph down to line up with the
                        // first line of the bold heading beside it.
                        Text("🛡", fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp, end = 8.dp))
                        Column {
                            Text(
                                text = "Secure E2EE File Vault (Encrypted Storage)",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Bold,
                                color = primaryTextColor
                            )
                            Text(
                                text = "All files and documents sent inside Locked Chats are encrypted using AES-256 Galois/Counter Mode (GCM). The file bytes are securely saved on disk inside the app's private local folder, preventing extractions or gallery scanning. Files are only decrypted in RAM when you tap to view them.",
                                style = MaterialTheme.typography.bodySmall,
                                color = secondaryTextColor
                            )
                        }
                    }
                }
            }

            // Reset / Change Password Danger Zone
            if (isPasswordSet) {
                // The reset card is composed only while isPasswordSet is true. It disappears on
                // the next recomposition once the manager reports that no password is stored.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = cardBg),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "SECURITY RESET (रेडियान सुरक्षा रिसेट)",
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            color = AccentRed
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "Use this danger zone only if you forget your password and biometrics fail. This will wipe your old security credentials, reset the vault password, and clear secure files from the private hidden cloud, keeping your normal visible chat history intact.",
                            style = MaterialTheme.typography.bodySmall,
                            color = secondaryTextColor
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // This button does not reset anything itself; it only raises the
                        // confirmation dialog further down.
                        Button(
                            onClick = { showResetConfirmationDialog = true },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = AccentRed),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text("Reset Locked Chat Security", color = Color.White)
                        }
                    }
                }
            }
        }
    }

    // Password Setup Dialog
    if (showPasswordDialog) {
        // The dialog sits outside the Scaffold content, so it overlays the whole screen and not
        // just the scrolling column. Dismissing it by tapping outside or pressing back only hides
        // it and leaves the typed text in place; both openers clear that text again next time.
        AlertDialog(
            onDismissRequest = { showPasswordDialog = false },
            title = { Text(if (isPasswordSet) "Change App Password" else "Set App Password", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The hint color is the fixed dark-palette token in both themes, while the
                    // dialog surface comes from the Material color scheme.
                    Text(
                        text = "Enter a password (at least 4 characters). This password will be securely hashed with PBKDF2 (100k iterations) and salted.",
                        style = MaterialTheme.typography.bodySmall,
                        color = SlateTextSecondary
                    )
                    // Each edit clears passwordError, so a stale validation message vanishes as
                    // soon as the user starts correcting either field.
                    OutlinedTextField(
                        value = passwordInput,
                        onValueChange = {
                            passwordInput = it
                            passwordError = null
                        },
                        label = { Text("New Password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = confirmPasswordInput,
                        onValueChange = {
                            confirmPasswordInput = it
                            passwordError = null
                        },
                        label = { Text("Confirm Password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The error line takes space only when a message is set. With null, nothing is
                    // added below the two fields.
                    passwordError?.let {
                        Text(text = it, color = AccentRed, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (passwordInput.isEmpty() || passwordInput != confirmPasswordInput) {
                            // The empty or mismatched check runs before the length check. Two
                            // empty fields, or "abcd" against "abce", both report this match
                            // message. Matching "abc" and "abc" passes here and fails the length
                            // check next.
                            passwordError = "Passwords must match correctly."
                            return@Button
                        }
                        if (passwordInput.length < 4) {
                            // The length counts UTF-16 characters of the raw input. "abcd" passes
                            // with exactly 4, and "abc" is rejected here even though both fields
                            // matched.
                            passwordError = "Password must be at least 4 characters long."
                            return@Button
                        }
                        LockedChatsManager.setAppPassword(passwordInput)
                        showPasswordDialog = false
                        passwordInput = ""
                        confirmPasswordInput = ""
                        Toast.makeText(context, "Password setup successful!", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue)
                ) {
                    // On Confirm, the new password goes to the manager, then the dialog closes and
                    // both fields are cleared, so nothing typed is kept in composition state. The
                    // toast shows without waiting for any result from the manager.
                    Text("Confirm")
                }
            },
            dismissButton = {
                TextButton(onClick = { showPasswordDialog = false }) {
                    // Cancel only closes the dialog. No manager call is made, and the auth mode
                    // stays as it was before the dialog opened.
                    Text("Cancel")
                }
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // Password Security Reset Confirmation
    if (showResetConfirmationDialog) {
        // Reset needs this second confirmation. Dismissing or cancelling only hides the dialog;
        // resetAppPasswordAndRemoveLocks runs only from the confirm button, and the dialog closes right after it
        // returns.
        AlertDialog(
            onDismissRequest = { showResetConfirmationDialog = false },
            title = { Text("Reset Locked Chat Security?", color = AccentRed, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    text = "Are you absolutely sure you want to reset the security of Locked Chats? This will wipe the stored hash, invalidate any cached biometric sessions, clear decrypted buffers, and wipe your hidden vault cloud.",
                    style = MaterialTheme.typography.bodySmall,
                    color = SlateTextSecondary
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        LockedChatsManager.resetAppPasswordAndRemoveLocks()
                        showResetConfirmationDialog = false
                        Toast.makeText(context, "Security reset successful. Please set a new password.", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AccentRed)
                ) {
                    // The reset call runs before the dialog is hidden and the toast appears. Once
                    // it finishes, the reset card above stays hidden for as long as isPasswordSet
                    // is false.
                    Text("Reset Security")
                }
            },
            dismissButton = {
                TextButton(onClick = { showResetConfirmationDialog = false }) {
                    // Cancelling leaves every credential and vault setting untouched; the user can
                    // reopen the dialog from the reset card.
                    Text("Cancel")
                }
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}
