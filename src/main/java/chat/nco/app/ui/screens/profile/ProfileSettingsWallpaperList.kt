/*
 * Lists every chat wallpaper type as a row and marks the one in currentWallpaper with a tinted
 * background, a bold title and a check icon. Tapping the gallery row only starts the image picker.
 * Tapping any other row stores the choice in DemoDataRepository, clears the saved image URI, shows
 * a toast and closes the dialog. Whatever happens with a picked image is left to the launcher's
 * result callback, so the gallery row changes neither the wallpaper nor the dialog itself.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.ChatWallpaperType
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.ui.theme.GapporaConnectivityCyan

@Composable
internal fun ProfileSettingsWallpaperList(
    cardVariantBg: androidx.compose.ui.graphics.Color,
    dividerColor: androidx.compose.ui.graphics.Color,
    currentWallpaper: androidx.compose.runtime.State<ChatWallpaperType>,
    wallpaperPickerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    context: android.content.Context,
    showWallpaperDialog: androidx.compose.runtime.MutableState<Boolean>,
    primaryTextColor: androidx.compose.ui.graphics.Color
) {
    Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Rows follow the enum's declaration order, and values() builds a fresh array on each
        // recomposition.
        ChatWallpaperType.values().forEach { wp ->
            val isSelected = wp == currentWallpaper.value
            // Clip and background come before clickable, and padding comes after it, so the whole
            // padded rounded area takes taps and the ripple keeps the rounded shape.
            Row(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isSelected) cardVariantBg else androidx.compose.ui.graphics.Color.Transparent)
                    .clickable {
                        when (wp) {
                            ChatWallpaperType.CUSTOM_GALLERY -> {
                                // The string is a MIME pattern that matches any image. The dialog
                                // stays open and currentWallpaper is unchanged, so the gallery row
                                // stays unselected until the result handling updates it.
                                wallpaperPickerLauncher.launch("image/*")
                            }
                            // This case stores the choice and clears the URI. Its toast is long, not
                            // short.
                            ChatWallpaperType.UPSIDE_DOWN -> {
                                DemoDataRepository.setChatWallpaper(wp)
                                DemoDataRepository.setChatWallpaperUri(null)
                                android.widget.Toast.makeText(context, "Welcome to the Upside Down! 👾", android.widget.Toast.LENGTH_LONG).show()
                                showWallpaperDialog.value = false
                            }
                            else -> {
                                DemoDataRepository.setChatWallpaper(wp)
                                // Clearing the URI drops any image saved by an earlier gallery
                                // pick, so a preset never keeps a stale custom image beside it.
                                DemoDataRepository.setChatWallpaperUri(null)
                                // The title is put into the message, so a type titled X shows "X
                                // applied! 🎨".
                                android.widget.Toast.makeText(context, "${wp.title} applied! 🎨", android.widget.Toast.LENGTH_SHORT).show()
                                showWallpaperDialog.value = false
                            }
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = wp.title,
                    color = primaryTextColor,
                    fontWeight = if (isSelected) androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Normal
                )
                // The selection is derived only from currentWallpaper, so it follows the
                // repository update on recomposition rather than the tap itself.
                if (isSelected) {
                    // With a null content description, accessibility services skip the icon.
                    Icon(Icons.Filled.Check, contentDescription = null, tint = GapporaConnectivityCyan)
                }
            }
            // A divider follows every row, the last one included.
            HorizontalDivider(color = dividerColor)
        }
    }
}
