/*
 * Renders a small translucent white "🌐 Beta" text button; its click handler is a
 * LanguagePickerToggle built around the caller's showLanguagePicker state, so invoke() must run
 * inside a composable scope.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

class LanguagePickerTextButton(
    private val showLanguagePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember { LanguagePickerToggle(showLanguagePicker) }
        ) {
            androidx.compose.material3.Text(
                "🌐 Beta", color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp
            )
        }
    }
}
