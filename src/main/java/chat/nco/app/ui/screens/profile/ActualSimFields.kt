/*
 * Shows a start-aligned column with a hint line and two full-width outlined text fields for a
 * phone number and a carrier. Each field reads from and writes back to a MutableState owned by the
 * caller.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Because both states come from outside, anything else that holds them sees each keystroke as soon
 * as it is typed.
 */
@Composable fun ActualSimFields(
    actualSimNumberInput: MutableState<String>,
    actualSimCarrierInput: MutableState<String>,
) {
    // The hint and both fields are spaced 10 dp apart vertically.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Enter your real phone number & carrier detected on hardware SIM:",
            color = SlateTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Each edit replaces the whole stored string with the field's new text. Nothing here trims
        // or checks it, so an empty or partial number is stored unchanged.
        OutlinedTextField(
            value = actualSimNumberInput.value,
            onValueChange = { actualSimNumberInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Actual Phone number") },
        )
        // This field works the same way as the number field but writes to the carrier state
        // instead.
        OutlinedTextField(
            value = actualSimCarrierInput.value,
            onValueChange = { actualSimCarrierInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Actual Carrier detected on this SIM") },
        )
    }
}
