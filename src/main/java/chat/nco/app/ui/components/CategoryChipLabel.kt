/*
 * Shows a category chip's label text at 11sp, in bold when the category is selected and in normal
 * weight otherwise, using the flag given at construction.
 */
package chat.nco.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class CategoryChipLabel(
    private val cat: StickerCategory,
    private val isSelected: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = cat.label,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
