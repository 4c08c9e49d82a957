/*
 * Renders one selectable category chip for a lazy list, taking the element at the given index from
 * an untyped list and casting it to StickerCategory. Selection lives in a shared MutableState
 * holding the chosen category id. Clicking a chip writes its id there, and every chip that reads
 * that state recomposes to restyle itself.
 */
package chat.nco.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.SlateSurfaceVariant
import chat.nco.app.ui.theme.SlateTextSecondary

internal class CategoryItem(
    private val items: List<*>,
    private val selectedDesiCategory: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, it: Int) {
        // The cast throws ClassCastException if the element at this index is not a
        // StickerCategory, and an index outside the list throws too.
        val cat = items[it] as StickerCategory
        // Selection is matched by id, so with state "a" and cat.id "a" the chip shows bold white
        // text on brand blue, while any other id gets the slate colours.
        val isSelected = selectedDesiCategory.value == cat.id
        // Tapping the chip that is already selected writes the same id again, so it stays selected
        // and nothing switches back to no selection.
        FilterChip(
            selected = isSelected,
            onClick = { selectedDesiCategory.value = cat.id },
            label = {
                Text(
                    text = cat.label,
                    fontSize = 11.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                )
            },
            shape = RoundedCornerShape(16.dp),
            colors = FilterChipDefaults.filterChipColors(
                containerColor = SlateSurfaceVariant,
                labelColor = SlateTextSecondary,
                selectedContainerColor = GapporaCommBlue,
                selectedLabelColor = Color.White
            )
        )
    }
}
