/*
 * Builds the rows of a language picker as a LazyListScope block that the caller hands to a lazy
 * list. Each row reads the caller-owned selectedLanguage state to choose its highlight. Tapping a
 * row writes that language into the same state and sets showLanguagePicker to false, so one tap
 * both records the choice and closes the picker.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.nco.app.data.models.SupportedLanguage
import chat.nco.app.ui.theme.GapporaCommBlue
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateDivider
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

/**
 * Returns a lambda instead of emitting items, so no rows exist until a lazy list runs it; an empty
 * filtered list gives an empty list with no dividers.
 */
internal fun LanguageListContent(
    filtered: List<SupportedLanguage>,
    selectedLanguage: MutableState<SupportedLanguage>,
    showLanguagePicker: MutableState<Boolean>
): LazyListScope.() -> Unit = {
    items(filtered.size) { idx ->
        val lang = filtered[idx]
        // Matches on code rather than object identity, so a language instance from another list
        // with the same code still counts as selected.
        val isSelected = lang.code == selectedLanguage.value.code
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (isSelected)
                        GapporaCommBlue.copy(alpha = 0.2f)
                    else
                        Color.Transparent
                )
                .clickable {
                    // Both writes go to state the caller owns, so the caller sees the new language
                    // and the hidden picker when it next recomposes.
                    selectedLanguage.value = lang
                    showLanguagePicker.value = false
                }
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the native name in bold above the English name; only the native name turns
            // cyan when its row is selected.
            Column {
                Text(
                    text = lang.nativeName,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isSelected) GapporaConnectivityCyan else SlateTextPrimary,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = lang.englishName,
                    style = MaterialTheme.typography.labelSmall,
                    color = SlateTextSecondary
                )
            }
            if (isSelected) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    tint = GapporaConnectivityCyan
                )
            }
        }
        // A divider follows every row, including the last one.
        HorizontalDivider(color = SlateDivider)
    }
}
