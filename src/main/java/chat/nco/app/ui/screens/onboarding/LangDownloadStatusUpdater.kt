package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState

/**
 * Completion callback for the on-device language pack download; updates the status text.
 */
internal class LangDownloadStatusUpdater(
    private val langDownloadStatus: MutableState<String>
) : (Boolean, String) -> Unit {

    override operator fun invoke(success: Boolean, message: String) {
        // The message argument is never shown; only success chooses between two fixed texts, and
        // failure reads as a download still running in the background.
        val successText = if (success) "ऑन-डिवाइस भाषा पैक तैयार ✓ (Installed & Ready)" else "बैकग्राउंड में डाउनलोड जारी रहेगा (Downloading in background)"
        setLangDownloadStatus(langDownloadStatus, successText)
    }
}
