/*
 * Callable that closes the photo picker options, then opens the system content picker through the
 * given activity result launcher.
 */
package chat.nco.app.ui.screens.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PhotoPickerGalleryAction(
    private val galleryAvatarLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showPhotoPickerOptions: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The options are hidden before launching, so they are not left showing.
        showPhotoPickerOptions.value = false
        galleryAvatarLauncher.launch("image/*")
    }
}
