package chat.nco.app.ui.screens.devices

import androidx.compose.runtime.MutableState

/**
 * Closes the QR scanner by clearing the showScanner state.
 */
internal class HideScannerSecond(private val showScanner: MutableState<Boolean>) : () -> Unit {
    /**
     * Writing false when the scanner is already hidden leaves the state unchanged.
     */
    override fun invoke() = hideScanner()
    private fun hideScanner() {
        showScanner.value = false
    }
}
