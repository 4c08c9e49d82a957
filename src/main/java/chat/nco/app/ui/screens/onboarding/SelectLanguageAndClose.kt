/*
 * Callback bound to one language: invoking it stores that language as the selection and hides the
 * picker, so the two changes always happen together.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.SupportedLanguage

internal class SelectLanguageAndClose(
    private val lang: SupportedLanguage,
    private val selectedLanguage: MutableState<SupportedLanguage>,
    private val showLanguagePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedLanguage.value = lang
        showLanguagePicker.value = false
    }
}
