package chat.nco.app.ui.screens.profile

import chat.nco.app.data.repository.DemoDataRepository

/** Turns every optional privacy flag off and confirms with a toast. */
class ResetPrivacyAction(private val context: android.content.Context) : Function0<Unit> {
    override fun invoke() {
        // All five positional flags are set false, so nothing optional stays on.
        DemoDataRepository.updatePrivacySettings(false, false, false, false, false)
        android.widget.Toast.makeText(context, "All optional sharing turned OFF ✓", android.widget.Toast.LENGTH_SHORT).show()
    }
}
