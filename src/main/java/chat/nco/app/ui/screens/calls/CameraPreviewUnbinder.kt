/*
 * Releases all camera use cases bound to the process camera provider for the preview's context,
 * and ignores any exception.
 */
package chat.nco.app.ui.screens.calls

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView

private object CameraPreviewUnbinder : (PreviewView) -> Unit {
    override fun invoke(previewView: PreviewView) {
        try {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(previewView.context)
            // get() blocks until the provider future completes.
            cameraProviderFuture.get().unbindAll()
        } catch (e: Exception) {
            // Ignore
        }
    }
}
