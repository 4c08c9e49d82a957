package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState

/**
 * Callback that copies each new search text unchanged into the shared language search query state.
 */
internal class UpdateLanguageSearchQuery(
    private val languageSearchQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        languageSearchQuery.value = it
    }
}
