/*
 * Blocks until the process camera provider is ready, then unbinds every use case, silently
 * ignoring any exception.
 */
package chat.nco.app.ui.screens.calls

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView

internal object CameraUnbinder : (PreviewView) -> Unit {
    override fun invoke(view: PreviewView) {
        try { ProcessCameraProvider.getInstance(view.context).get().unbindAll() } catch (e: Exception) { }
    }
}
