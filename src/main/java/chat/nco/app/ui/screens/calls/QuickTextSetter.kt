/*
 * Writes each new value straight into the shared quick text state, unchanged.
 */
package chat.nco.app.ui.screens.calls

import androidx.compose.runtime.MutableState

internal class QuickTextSetter(
    private val quickText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { quickText.value = it }
}
