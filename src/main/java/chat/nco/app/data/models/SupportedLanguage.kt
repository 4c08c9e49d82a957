package chat.nco.app.data.models

/**
 * combinedLabel compares the names ignoring case, so "english" against "English" shows the native
 * name once, without parentheses.
 */
data class SupportedLanguage(
    val code: String,
    val name: String,           // English name  e.g. "Malayalam"
    val nativeName: String,     // Native name   e.g. "മലയാളം"
    val flag: String = "",      // Emoji flag
    val isIndian: Boolean = false
) {
    /** Always returns the English name */
    val englishName: String get() = name
    /** Native name, followed by the English name in parentheses when they differ, e.g. "മലയാളം (Malayalam)" or just "Français" */
    val combinedLabel: String get() = if (nativeName.equals(name, ignoreCase = true)) nativeName else "$nativeName ($name)"
}
