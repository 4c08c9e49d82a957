/*
 * Renders the reset block of the profile screen: a red heading, an explanation in the caller's
 * secondary text color and a full-width red outlined button. The button resets nothing itself; it
 * only raises the shared showResetConfirmationDialog flag, and ResetPasswordAction is the
 * counterpart that lowers that flag after resetting.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.nco.app.ui.theme.AccentRed

/**
 * Declared on ColumnScope, so it can only be called inside a Column, yet it nests its own padded
 * Column instead of using scope modifiers.
 */
@Composable
fun ColumnScope.ResetSection(
    secondaryTextColor: Color,
    showResetConfirmationDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp)
    ) {
        Text(
            text = "Forgot Password / Reset",
            color = AccentRed,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "If you have forgotten your password, resetting will remove the lock from all currently locked chats so you can access them again.",
            color = secondaryTextColor,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))
        // Remembered without keys, so one lambda instance survives recompositions and keeps
        // writing to the state object it first captured.
        OutlinedButton(
            onClick = remember { { showResetConfirmationDialog.value = true } },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = AccentRed
            )
        ) {
            Text("Reset Password & Remove All Locks")
        }
    }
}
