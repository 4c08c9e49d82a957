/*
 * Renders a radio list of lock timeout choices inside a settings card. Each choice pairs a
 * millisecond value with a label. Tapping either the row or its radio button passes that value to
 * LockedChatsManager.setLockTimeout. The checked button is computed from the lockTimeoutMs state
 * passed in, not from any local selection, so what is shown follows whatever value that state
 * holds.
 */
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.nco.app.data.security.LockedChatsManager
import chat.nco.app.ui.theme.GapporaCommBlue

/**
 * Card content listing the lock timeout choices; the selected one follows [lockTimeoutMs].
 */
@Composable
internal fun ColumnScope.LockTimeoutOptions(
    primaryTextColor: Color,
    lockTimeoutMs: State<Long>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Values are in milliseconds and appear in list order: 0 locks immediately, 60000 is 1
        // minute and 300000 is 5 minutes.
        val timeouts = listOf(
            0L to "Immediately on leaving folder / background (तुरंत)",
            60000L to "After 1 minute (1 मिनट बाद)",
            300000L to "After 5 minutes (5 मिनट बाद)"
        )

        timeouts.forEach { pair ->
            val timeout = pair.component1()
            // component1() and component2() return the pair's first and second values, the timeout
            // and its label.
            val label = pair.component2()

            // The whole row selects the timeout, not just the radio button
            val modifier = Modifier.fillMaxWidth().clickable {
                // This is the same call as the radio button's onClick, so tapping the row or the
                // button stores the same value.
                LockedChatsManager.setLockTimeout(timeout)
            }.padding(vertical = 4.dp)

            Row(
                modifier = modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Selection needs an exact match, so a stored timeout outside this list, such as
                // 120000, leaves every button unchecked.
                RadioButton(
                    selected = lockTimeoutMs.value == timeout,
                    onClick = {
                        LockedChatsManager.setLockTimeout(timeout)
                    },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = GapporaCommBlue
                    )
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = label,
                    color = primaryTextColor,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
