/*
 * Lays out the app-password prompt as an instruction line, a masked single-line input and at most
 * one status line below it. Input text and error text live in MutableState owned by the caller, so
 * the unlock button reads the same input and writes its errors back for display here. Lockout
 * state and remaining seconds arrive as plain values.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.AccentRed
import chat.nco.app.ui.theme.SlateTextSecondary

@Composable
internal fun ChatsScreenPasswordFields(isCurrentlyLockedOut: Boolean, remainingSec: Long, appPasswordAuthInput: MutableState<String>, appPasswordAuthError: MutableState<String?>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Enter your Gappora app password to unlock your confidential chats:",
            style = MaterialTheme.typography.bodySmall,
            color = SlateTextSecondary
        )
        // Each edit stores the new text and clears any earlier error, so a stale failure message
        // disappears as soon as the user types. The field itself is never drawn in error style.
        // Failures show only in the text below it, and the field is disabled during lockout.
        OutlinedTextField(
            value = appPasswordAuthInput.value,
            onValueChange = {
                appPasswordAuthInput.value = it
                appPasswordAuthError.value = null
            },
            label = { Text("Gappora Master Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            isError = false,
            enabled = !isCurrentlyLockedOut,
            modifier = Modifier.fillMaxWidth()
        )
        // The lockout message wins over any stored error. For example, with remainingSec = 30 it
        // reads "Locked out for 30s." even while an incorrect-password error is still set.
        if (isCurrentlyLockedOut) {
            Text(
                text = "Too many failed attempts. Locked out for ${remainingSec}s.",
                color = AccentRed,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold
            )
        } else if (appPasswordAuthError.value != null) {
            // This branch runs only when the error is non-null, so the empty-string fallback just
            // satisfies the nullable type.
            Text(
                text = appPasswordAuthError.value ?: "",
                color = AccentRed,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
