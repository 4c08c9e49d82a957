/*
 * Callable that closes the photo picker options, clears the avatar through the demo repository
 * object and confirms with a short toast.
 */
package chat.nco.app.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import chat.nco.app.data.repository.DemoDataRepository

internal class RemovePhotoAction(
    private val context: Context,
    private val showPhotoPickerOptions: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPhotoPickerOptions.value = false
        DemoDataRepository.removeAvatar()
        // The context is used only for this toast.
        Toast.makeText(context, "Photo removed", Toast.LENGTH_SHORT).show()
    }
}
