/*
 * Callback for one language option: it stores lang as the speaker language, then hides the picker
 * by clearing the shared visibility flag.
 */
package chat.nco.app.ui.screens.calls

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.SupportedLanguage

private class SelectSpeakerLanguage(
    private val lang: SupportedLanguage,
    private val speakerLang: MutableState<SupportedLanguage>,
    private val showLanguagePicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        speakerLang.value = lang
        showLanguagePicker.value = false
    }
}
