/*
 * Click action that stores its category's id in the shared selection state, so every reader of
 * that state sees the new choice.
 */
package chat.nco.app.ui.components

import androidx.compose.runtime.MutableState

internal class SelectCategoryAction(
    private val cat: StickerCategory,
    @Suppress("ktlint:standard:property-naming") private val selectedGlobalCategoryDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedGlobalCategoryDelegate.value = cat.id
    }
}
