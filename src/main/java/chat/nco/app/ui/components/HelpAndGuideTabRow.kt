/*
 * Emits one Material 3 Tab per title and keeps the chosen index in a caller-supplied MutableState.
 * A click writes that tab's position into the state. Reading the state here recomposes the tabs,
 * so the selected one shows bold cyan text and the others show normal secondary text. An indicator
 * that reads the same state object, such as HelpAndGuideDialogTabIndicator, then moves with the
 * selection.
 */
package chat.nco.app.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateTextSecondary

@OptIn(ExperimentalMaterial3Api::class)
internal class HelpAndGuideTabRow(
    private val tabTitles: List<String>,
    private val selectedTab: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // Selection is keyed by list position, not by title, so duplicate titles still act as
        // separate tabs, and an empty list emits nothing. Example: for titles A, B, C with state
        // 2, only C is marked selected.
        tabTitles.forEachIndexed { idx, title ->
            Tab(
                selected = selectedTab.value == idx,
                onClick = {
                    selectedTab.value = idx
                },
                text = {
                    Text(
                        title,
                        color = if (selectedTab.value == idx) GapporaConnectivityCyan else SlateTextSecondary,
                        fontSize = 11.sp,
                        fontWeight = if (selectedTab.value == idx) FontWeight.Bold else FontWeight.Normal
                    )
                }
            )
        }
    }
}
