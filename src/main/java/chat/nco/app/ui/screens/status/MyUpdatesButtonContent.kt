/*
 * Composable Close button for the my-updates sheet that hides the sheet by clearing the caller's
 * shared visibility flag.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("FunctionNaming", "UnusedPrivateClass")
internal class MyUpdatesButtonContent(
    private val showMyUpdatesSheet: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click handler is remembered, so recompositions reuse one handler bound to the first
        // flag object.
        TextButton(
            onClick = remember { CloseMyUpdatesSheet(showMyUpdatesSheet) },
            content = { Text("Close") },
        )
    }
}
