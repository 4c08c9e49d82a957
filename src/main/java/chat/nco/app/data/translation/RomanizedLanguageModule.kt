package chat.nco.app.data.translation

/**
 * Represents a registered module that handles transliteration and identification
 * of romanized Indian languages.
 */
interface RomanizedLanguageModule {
    val languageCode: String
    val displayName: String
    val targetScript: String // e.g., "Devanagari"
    val version: String

    /**
     * Estimates confidence (0.0 to 1.0) that the given [text] matches this module's language.
     */
    fun confidence(text: String): Float

    /**
     * Phonetically maps the romanized [text] to its native script representation.
     * Does not perform any translation.
     */
    fun toNative(text: String): String
}
