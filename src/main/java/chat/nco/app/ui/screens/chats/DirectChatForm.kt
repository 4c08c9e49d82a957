/*
 * Lays out the direct-chat inputs: a hint line, then name and phone fields stacked 10 dp apart.
 * Each field writes every keystroke straight into the caller's MutableState, so whatever confirms
 * the dialog reads the current text with no extra callback.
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
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.SlateTextSecondary

@Composable
internal fun DirectChatForm(
    newDirectName: MutableState<String>,
    newDirectPhone: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Enter recipient's name & phone number to start end-to-end encrypted direct chat:",
            color = SlateTextSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedTextField(
            value = newDirectName.value,
            onValueChange = { newDirectName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Display Name *") },
            singleLine = true
        )
        OutlinedTextField(
            value = newDirectPhone.value,
            onValueChange = { newDirectPhone.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Phone Number *") },
            placeholder = { Text("+91 9999999999") },
            singleLine = true
        )
    }
}
