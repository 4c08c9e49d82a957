/*
 * Renders the avatar picker as a full-width column of tappable rows: camera, gallery and,
 * conditionally, remove-photo. The constructor takes the launchers, context, colours and states
 * from the caller, and invoke only reads and writes them, keeping nothing of its own. The avatar
 * state is read during composition, so when it changes the column is recomposed and the remove row
 * appears or disappears. Each tap first starts its action and then sets the shared visibility
 * state to false.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.nco.app.ui.theme.AccentRed
import chat.nco.app.ui.theme.GapporaConnectivityCyan

/**
 * ProfileSettingsContent — Camera / Gallery / Remove-photo picker action list
 * shown by [ProfileSettingsScreen].
 *
 * Every option closes the picker through the caller-owned
 * [showPhotoPickerOptionsDelegate] state; the remove-photo row is only
 * shown while an avatar is set.
 */
internal class ProfileSettingsContent(
    private val cameraAvatarLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    private val galleryAvatarLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    /**
     * Caller-owned picker-sheet visibility state. Flipped false by every
     * picker option — camera, gallery and remove-photo.
     */
    private val showPhotoPickerOptionsDelegate: MutableState<Boolean>,
    /** My current avatar URI — drives the remove-photo row's visibility. */
    private val myAvatarUriDelegate: State<String?>,
    private val dividerColor: Color,
    private val primaryTextColor: Color
) {
    /**
     * The invoke operator lets the caller use an instance like a composable call, for example
     * ProfileSettingsContent(...)().
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Take photo with Camera
            Row(modifier = Modifier.fillMaxWidth()
                .clickable { cameraAvatarLauncher.launch(null); showPhotoPickerOptionsDelegate.value = false }
                .padding(horizontal = 4.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null content description marks the icon as decorative, leaving the text label
                // as the only accessible name.
                Icon(Icons.Default.CameraAlt, null, tint = GapporaConnectivityCyan)
                Spacer(modifier = Modifier.width(12.dp))
                // Each label holds English and Hindi text in a single string.
                Text("Take photo with Camera (कैमरा से लें)", color = primaryTextColor, fontWeight = FontWeight.Medium)
            }
            // This divider is always drawn. The one before the remove row is drawn only together
            // with that row, so no divider is left dangling when the avatar is null.
            HorizontalDivider(color = dividerColor)
            // Choose from Gallery
            Row(modifier = Modifier.fillMaxWidth()
                .clickable { galleryAvatarLauncher.launch("image/*"); showPhotoPickerOptionsDelegate.value = false }
                .padding(horizontal = 4.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.PhotoLibrary, null, tint = GapporaConnectivityCyan)
                Spacer(modifier = Modifier.width(12.dp))
                Text("Choose from Gallery (फ़ोन गैलरी से चुनें)", color = primaryTextColor, fontWeight = FontWeight.Medium)
            }
            // Remove current photo (only if photo exists)
            if (myAvatarUriDelegate.value != null) {
                HorizontalDivider(color = dividerColor)
                Row(modifier = Modifier.fillMaxWidth()
                    .clickable { 
                        // A new RemovePhotoAction is built on each tap and invoked at once. It
                        // also receives the visibility state, and the next line sets that state to
                        // false whatever the action did with it.
                        RemovePhotoAction(context, showPhotoPickerOptionsDelegate)()
                        showPhotoPickerOptionsDelegate.value = false 
                    }
                    .padding(horizontal = 4.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Unlike the cyan icons and primaryTextColor labels of the other rows, both
                    // the icon and the label here use AccentRed.
                    Icon(Icons.Default.Delete, null, tint = AccentRed)
                    Spacer(modifier = Modifier.width(12.dp))
                    Text("Remove current photo (फ़ोटो हटाएं)", color = AccentRed, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
