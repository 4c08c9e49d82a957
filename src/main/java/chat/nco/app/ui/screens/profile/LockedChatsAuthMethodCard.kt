package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.Saffron

/**
 * Holds state owned by the caller. It reads biometricAvail, isPasswordSet and authMode, and writes
 * only the four MutableStates used by the password dialog.
 */
private class LockedChatsAuthMethodCard(
    private val biometricAvail: LockedChatsManager.BiometricAvailability,
    private val secondaryTextColor: androidx.compose.ui.graphics.Color,
    private val isPasswordSet: State<Boolean>,
    private val authMode: State<String>,
    private val primaryTextColor: androidx.compose.ui.graphics.Color,
    private val showPasswordDialog: MutableState<Boolean>,
    private val passwordInput: MutableState<String>,
    private val confirmPasswordInput: MutableState<String>,
    private val passwordError: MutableState<String>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {

            // ── Option 1: Phone device lock ───────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth().clickable { },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Selection follows authMode being exactly "device". Clicking here does not change
                // authMode.
                RadioButton(
                    selected = authMode.value == "device",
                    onClick = { },
                    colors = RadioButtonDefaults.colors(selectedColor = GapporaCommBlue)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Use phone screen lock (फ़ोन लॉक का उपयोग करें)",
                        fontWeight = FontWeight.SemiBold,
                        color = primaryTextColor
                    )
                    Text(
                        "Fingerprint, Face unlock, or phone PIN/Pattern/Password",
                        style = MaterialTheme.typography.bodySmall,
                        color = secondaryTextColor
                    )
                }
            }

            // Biometric availability warning
            if (biometricAvail != LockedChatsManager.BiometricAvailability.AVAILABLE) {
                // The 48dp start padding indents the warning under the option text instead of
                // under the radio button.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Saffron.copy(alpha = 0.15f),
                    modifier = Modifier.fillMaxWidth().padding(start = 48.dp, end = 8.dp)
                ) {
                    Row(
                        modifier = Modifier.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The outer check already excludes AVAILABLE. The else branch covers it
                        // and any other value with empty text, which would still draw the tinted
                        // box.
                        Text(
                            when (biometricAvail) {
                                LockedChatsManager.BiometricAvailability.NONE_ENROLLED ->
                                    "⚠️ No biometrics enrolled. Device PIN will be used instead."
                                LockedChatsManager.BiometricAvailability.NO_HARDWARE ->
                                    "⚠️ No biometric hardware found. Device PIN will be used."
                                LockedChatsManager.BiometricAvailability.UNAVAILABLE ->
                                    "⚠️ Biometric sensor temporarily unavailable. Device PIN will be used."
                                else -> ""
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = primaryTextColor
                        )
                    }
                }
            }

            HorizontalDivider(color = secondaryTextColor.copy(alpha = 0.15f))

            // ── Option 2: Gappora app-specific password ───────────────────────
            Row(
                modifier = Modifier.fillMaxWidth().clickable { if (!isPasswordSet.value) showPasswordDialog.value = true },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Mirrors the row's click handler. The dialog opens from here only while no
                // password is set. Once one is set, the row and radio do nothing, and changing it
                // goes through the "Change" button.
                RadioButton(
                    selected = authMode.value == "app_password",
                    onClick = { if (!isPasswordSet.value) showPasswordDialog.value = true },
                    colors = RadioButtonDefaults.colors(selectedColor = GapporaCommBlue)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) gives the texts the leftover width so the Set/Change button stays at
                // the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Use separate Gappora password (अलग ऐप पासवर्ड)",
                        fontWeight = FontWeight.SemiBold,
                        color = primaryTextColor
                    )
                    // Both the subtitle and its colour depend on isPasswordSet.
                    Text(
                        if (isPasswordSet.value) "Password is set and active ✓" else "Dedicated password (not your phone lock)",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isPasswordSet.value) GapporaConnectivityCyan else secondaryTextColor
                    )
                }

                if (isPasswordSet.value) {
                    // Clears the inputs and the error before opening, so the dialog never shows
                    // text or an error from an earlier attempt. "Change" and "Set" do the same
                    // thing and differ only in button style.
                    TextButton(onClick = { passwordInput.value = ""; confirmPasswordInput.value = ""; passwordError.value = ""; showPasswordDialog.value = true }) { Text("Change") }
                } else {
                    Button(
                        onClick = { passwordInput.value = ""; confirmPasswordInput.value = ""; passwordError.value = ""; showPasswordDialog.value = true },
                        colors = ButtonDefaults.buttonColors(containerColor = GapporaCommBlue)
                    ) { Text("Set") }
                }
            }
        }
    }
}
