/*
 * Passes the current language value, read at call time, together with the toggle flag to the
 * repository's update.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.State
import chat.nco.app.data.repository.DemoDataRepository

internal class LanguageUpdateHandler(
    private val myLanguage: State<String>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        DemoDataRepository.updateLanguage(
            myLanguage.value,
            enabled
        )
    }
}
