/*
 * Renders the body of a profile card as a header row followed by two full-width tappable rows, one
 * for the app theme and one for the chat wallpaper. The caller owns all state: two Boolean flags
 * that this code only ever sets to true, and two read-only State values whose current selection is
 * printed under each row's label. Because those values are read during composition, changing
 * either one recomposes this content with the new label. Nothing here sets a flag back to false,
 * so reacting to the flags and clearing them is left to whatever reads them.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.ChatWallpaperType
import chat.nco.app.ui.theme.GapporaConnectivityCyan

// Card body with two rows that open the theme and wallpaper pickers.
@Composable
internal fun ColumnScope.ThemeWallpaperCardContent(
    cardVariantBg: Color,
    primaryTextColor: Color,
    showThemeDialog: MutableState<Boolean>,
    secondaryTextColor: Color,
    currentTheme: State<AppThemeMode>,
    showWallpaperDialog: MutableState<Boolean>,
    currentWallpaper: State<ChatWallpaperType>,
) {
    // The 18.dp padding on this inner Column insets the header and both rows from the card edge.
    Column(
        modifier =
            Modifier.padding(18.dp)
        ,
        content = {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Decorative icon with a null content description, so accessibility services skip
                // it and rely on the title text beside it.
                Icon(
                    imageVector = Icons.Filled.Palette,
                    contentDescription = null,
                    tint = GapporaConnectivityCyan
                )
                Spacer(
                    modifier =
                        Modifier.width(10.dp)
                )
                // Fixed literal pairing an English title with a Devanagari one in parentheses.
                Text(
                    text = "Theme & Chat Wallpaper (थीम व वॉलपेपर)",
                    color = primaryTextColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Spacer(
                modifier =
                    Modifier.height(14.dp)
            )
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(shape = RoundedCornerShape(8.dp))
                        .clickable(onClick = ({ 
                            // A tap only raises the flag. Modifiers apply in order: clip comes
                            // before clickable, so the press ripple stays inside the 8.dp rounded
                            // shape, and background comes before padding, so the 14.dp inset sits
                            // inside the filled area.
                            showThemeDialog.value = true
                        })
                        )
                        .background(color = cardVariantBg)
                        .padding(14.dp)
                ,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The label sits above the current value. SpaceBetween on a row that fills the
                // width pushes the chevron to the far end.
                Column(
                    modifier =
                        Modifier
                ) { 
                    Text(
                        text = "App Theme (ऐप थीम)",
                        color = primaryTextColor,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Reading currentTheme.value here subscribes this composition to theme
                    // changes, so the shown displayName follows the selection.
                    Text(
                        text = currentTheme.value.displayName,
                        color = GapporaConnectivityCyan,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // A 14.dp chevron in the secondary color marks the row as opening something. It is
                // decorative, with no content description.
                Icon(
                    imageVector = Icons.Filled.ArrowForwardIos,
                    contentDescription = null,
                    modifier =
                        Modifier.size(14.dp)
                    ,
                    tint = secondaryTextColor
                )
            }
            Spacer(
                modifier =
                    Modifier.height(10.dp)
            )
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(shape = RoundedCornerShape(8.dp))
                        .clickable(onClick = ({ 
                            // Same pattern as the theme row, but only the wallpaper flag is
                            // touched, so each row drives its own picker independently.
                            showWallpaperDialog.value = true
                        })
                        )
                        .background(color = cardVariantBg)
                        .padding(14.dp)
                ,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(
                    modifier =
                        Modifier
                ) { 
                    Text(
                        text = "Chat Wallpaper (चैट बैकग्राउंड वॉलपेपर)",
                        color = primaryTextColor,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The wallpaper value is shown through its title property, whereas the theme
                    // row uses displayName. Reading .value here likewise recomposes this text on a
                    // wallpaper change.
                    Text(
                        text = currentWallpaper.value.title,
                        color = GapporaConnectivityCyan,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Icon(
                    imageVector = Icons.Filled.ArrowForwardIos,
                    contentDescription = null,
                    modifier =
                        Modifier.size(14.dp)
                    ,
                    tint = secondaryTextColor
                )
            }
        }
    )
}
