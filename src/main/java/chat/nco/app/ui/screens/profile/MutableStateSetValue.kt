package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

/** `state.setValue(x)` as the click actions of this package write it: the same as `state.value = x`. */
internal fun <T> MutableState<T>.setValue(value: T) {
    this.value = value
}
