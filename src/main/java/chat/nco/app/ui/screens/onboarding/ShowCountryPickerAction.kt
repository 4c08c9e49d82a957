/*
 * Function object that only sets the shared picker-visibility flag to true, which lets composables
 * that observe it show the picker.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState

/* Opens the country picker. */
internal class ShowCountryPickerAction(
    private val showCountryPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCountryPicker.value = true
    }
}
