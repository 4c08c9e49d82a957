package chat.nco.app.ui.screens.devices

import androidx.compose.runtime.MutableState

/**
 * Closes the QR scanner by clearing the showScanner state.
 */
internal class HideScannerFirst(private val showScanner: MutableState<Boolean>) : () -> Unit {
    /**
     * Idempotent: calling it while the scanner is already hidden changes nothing.
     */
    override fun invoke() = hideScanner()
    private fun hideScanner() {
        showScanner.value = false
    }
}
