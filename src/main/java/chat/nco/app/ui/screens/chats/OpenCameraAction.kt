/*
 * Each run of the returned handler names a timestamped JPEG in the media directory. It stores that
 * file in pendingChatsCameraFile before launching the camera with the file's FileProvider URI, so
 * the result callback knows where the photo went.
 */
package chat.nco.app.ui.screens.chats

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import chat.nco.app.data.repository.MediaHelper
import java.io.File

fun openCameraAction(
    context: Context,
    cameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    pendingChatsCameraFile: MutableState<File?>
): () -> Unit = {
    val photoFile = File(
        MediaHelper.mediaDir(context),
        "status_snap_${System.currentTimeMillis()}.jpg"
    )
    pendingChatsCameraFile.value = photoFile
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        photoFile
    )
    cameraLauncher.launch(uri)
}
