/*
 * Renders one clickable row per option. Tapping a row writes that option into the shared selection
 * state and clears the dialog's visibility flag, so a single tap both chooses and dismisses.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateTextPrimary

// Lists the disappearing-message options and marks the selected one with a check.
@Composable
internal fun ContactProfileOptionsContent(
    options: List<String>,
    context: Context,
    disappearingOption: MutableState<String>,
    showDisappearingDialog: MutableState<Boolean>
) {
    Column {
        // Rows follow list order, and an empty list yields an empty column. Duplicate strings each
        // get a row, and all of them show the check when that value is selected.
        options.forEach { opt ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The chosen string is stored as-is, so the selection holds exactly one of
                        // the displayed option texts.
                        disappearingOption.value = opt
                        showDisappearingDialog.value = false
                    }
                    .padding(horizontal = 0.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(opt, color = SlateTextPrimary, fontWeight = FontWeight.Medium)
                // This is a plain string equality check. Reading the state here makes the rows
                // recompose when the selection changes, and if no option matches the current
                // value, no row shows a check.
                if (disappearingOption.value == opt) {
                    Icon(Icons.Default.Check, contentDescription = null, tint = GapporaConnectivityCyan)
                }
            }
        }
    }
}
