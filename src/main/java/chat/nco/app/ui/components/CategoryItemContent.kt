/*
 * Draws one category filter chip. It casts the item at the given index to StickerCategory and
 * compares its id with the shared selected-category state to decide whether the chip looks
 * selected. Clicking the chip writes that id back into the same state, so every chip that reads it
 * is redrawn with the new selection.
 */
package chat.nco.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateSurfaceVariant
import chat.nco.app.ui.theme.SlateTextSecondary

internal class CategoryItemContent(
    private val items: List<Any?>,
    @Suppress("ktlint:standard:property-naming") private val selectedGlobalCategoryDelegate: MutableState<String>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the entry at this index is not a StickerCategory.
        val cat = items[index] as StickerCategory
        // Reading value here makes this chip observe the state, so a change of selection redraws
        // it.
        val isSelected = selectedGlobalCategoryDelegate.value == cat.id

        // remember(cat) keeps one click action per category across redraws and builds a new one
        // only when cat changes.
        FilterChip(
            selected = isSelected,
            onClick = remember(cat) { SelectCategoryAction(cat, selectedGlobalCategoryDelegate) },
            label = { CategoryChipLabel(cat, isSelected)() },
            shape = RoundedCornerShape(16.dp),
            colors =
                FilterChipDefaults.filterChipColors(
                    containerColor = SlateSurfaceVariant,
                    labelColor = SlateTextSecondary,
                    selectedContainerColor = GapporaConnectivityCyan,
                    selectedLabelColor = Color.Black,
                ),
        )
    }
}
