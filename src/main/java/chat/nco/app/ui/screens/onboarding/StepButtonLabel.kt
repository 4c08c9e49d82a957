/*
 * Composable label for the primary onboarding button, chosen from the shared step with the same
 * numbering StepPrimaryAction uses, so text and action stay matched.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class StepButtonLabel(
    private val step: MutableIntState,
) {
    @Composable
    operator fun RowScope.invoke() {
        val label = when (step.intValue) {
            0    -> "Send Verification Code (कोड भेजें) ➔"
            1    -> "Verify Code (सत्यापित करें) ➔"
            else -> "Enter Gappora (शुरू करें) ➔"
        }
        Text(label, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}
