/*
 * Draws a small "eSIM" text tag in the connectivity cyan colour, using the theme's smallest label
 * style.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaConnectivityCyan

@Composable
internal fun SimBindingEsimLabel() {
    // The padding sits on the text itself and there is no background or border, so it only adds 6
    // dp of space on each side and 2 dp above and below.
    Text(
        text = "eSIM",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = GapporaConnectivityCyan,
        style = MaterialTheme.typography.labelSmall,
    )
}
