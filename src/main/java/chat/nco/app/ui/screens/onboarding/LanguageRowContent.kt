/*
 * Renders the content of a language picker row: a translate icon, the selected language's native
 * name, optionally its English name and a download status line, and a trailing dropdown arrow.
 * Both parameters are only read here, never written. Reading their values during composition means
 * any change made elsewhere redraws the row. The composable has no click handling of its own.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import chat.nco.app.data.models.SupportedLanguage
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

// ── Language row content ──────────────────────────────────────────────────────
@Composable
internal fun LanguageRowContent(
    selectedLanguage: MutableState<SupportedLanguage>,
    langDownloadStatus: MutableState<String>
) {
    // SpaceBetween pushes the icon-and-text group to the start and the dropdown arrow to the far
    // end of the row.
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A null contentDescription makes the icon decorative, so accessibility services skip
            // it and read only the text.
            Icon(Icons.Default.Translate, contentDescription = null, modifier = Modifier.size(18.dp), tint = GapporaConnectivityCyan)
            Spacer(modifier = Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = selectedLanguage.value.nativeName, color = SlateTextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // The English name and download status are only shown when they differ from the native name
                if (!selectedLanguage.value.nativeName.equals(selectedLanguage.value.englishName, ignoreCase = true)) {
                    // The comparison ignores case, so for example "Deutsch" and "German" show both
                    // lines, while two names that differ only in letter case show just the native
                    // name and no download status.
                    Text(text = selectedLanguage.value.englishName, color = SlateTextSecondary, style = MaterialTheme.typography.labelSmall)
                    Spacer(modifier = Modifier.height(3.dp))
                    // The status is read only inside this branch, so while the branch is hidden,
                    // changes to langDownloadStatus do not cause recomposition.
                    Text(text = "⚡ ${langDownloadStatus.value}", color = GapporaConnectivityCyan, fontSize = 10.sp, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // This arrow is also decorative and only hints that the row opens a selection.
        Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = SlateTextSecondary)
    }
}
