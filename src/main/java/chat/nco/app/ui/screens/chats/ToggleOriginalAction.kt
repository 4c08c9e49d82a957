/*
 * Flips the held Compose boolean state on each call, so the state's readers recompose with the
 * toggled value.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class ToggleOriginalAction(
    private val showOriginal: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = perform()
    fun perform() {
        var currentFlag by showOriginal
        currentFlag = !showOriginal.value
    }
}
