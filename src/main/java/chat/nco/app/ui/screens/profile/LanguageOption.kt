package chat.nco.app.ui.screens.profile

/**
 * Represents a language option in the language selection.
 */
data class LanguageOption(
    val name: String,
    val nativeName: String,
    val isIndian: Boolean,
)
