/*
 * Holds a composable lambda for a header row. The row shows a cyan rule icon, a 10dp gap, and then
 * a column with two lines: a bold title and a smaller secondary subtitle.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.nco.app.R
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import chat.nco.app.ui.theme.SlateTextPrimary
import chat.nco.app.ui.theme.SlateTextSecondary

internal val PermissionsTransparencyTitle = @Composable {
                // CenterVertically centers the icon against the combined height of the two text
                // lines, not against the first line alone.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null content description makes accessibility services treat the icon as
                    // decorative, so the title text carries the meaning.
                    Icon(Icons.Default.Rule, null, tint = GapporaConnectivityCyan)
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        // stringResource resolves against the current configuration, so the title
                        // follows the device locale, while the subtitle below is an inline
                        // literal.
                        Text(stringResource(R.string.permissions_transparency_title), color = SlateTextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("Why Gappora requests hardware permissions", color = SlateTextSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
