/*
 * Draws the Material 3 tab-row underline under the tab whose index is held in a caller-supplied
 * MutableState. Because selectedTab.value is read inside the composable, the bar recomposes and
 * moves whenever another component, such as a tab click, writes a new index.
 */
package chat.nco.app.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaCommBlue

@OptIn(ExperimentalMaterial3Api::class)
internal class HelpAndGuideDialogTabIndicator(
    private val selectedTab: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        tabPositions: List<TabPosition>
    ) {
        // selectedTab.value must be a valid index into tabPositions, or the lookup throws
        // IndexOutOfBoundsException. Example: with three positions and value 1, a 3 dp bar sits
        // under the second tab.
        TabRowDefaults.Indicator(
            modifier = Modifier.tabIndicatorOffset(
                tabPositions[selectedTab.value]
            ),
            height = 3.dp,
            color = GapporaCommBlue
        )
    }
}
