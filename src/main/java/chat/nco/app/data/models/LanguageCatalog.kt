/*
 * Holds a fixed, ordered, read-only list of languages and answers three kinds of lookup over it:
 * exact match by code, a default chosen from a locale with English as the fallback, and a
 * case-insensitive substring search. No function changes state, so the order of the entries below
 * is the order every caller sees.
 */
package chat.nco.app.data.models

import java.util.Locale

object LanguageCatalog {
    /**
     * Lookups compare codes exactly after lowercasing the input, so each code here must stay
     * lowercase and unique; if a code repeated, only its first entry could be found.
     */
    private val supportedLanguages = listOf(
        SupportedLanguage("hi", "Hindi", "हिन्दी", "🇮🇳", isIndian = true),
        SupportedLanguage("en", "English", "English", "🇮🇳", isIndian = true),
        SupportedLanguage("bn", "Bengali", "বাংলা", "🇮🇳", isIndian = true),
        SupportedLanguage("te", "Telugu", "తెలుగు", "🇮🇳", isIndian = true),
        SupportedLanguage("mr", "Marathi", "मराठी", "🇮🇳", isIndian = true),
        SupportedLanguage("ta", "Tamil", "தமிழ்", "🇮🇳", isIndian = true),
        SupportedLanguage("gu", "Gujarati", "ગુજરાતી", "🇮🇳", isIndian = true),
        SupportedLanguage("ur", "Urdu", "اردو", "🇮🇳", isIndian = true),
        SupportedLanguage("kn", "Kannada", "ಕನ್ನಡ", "🇮🇳", isIndian = true),
        SupportedLanguage("or", "Odia", "\u0b13\u0b21\u0b3c\u0b3f\u0b06", "🇮🇳", isIndian = true),
        SupportedLanguage("ml", "Malayalam", "മലയാളം", "🇮🇳", isIndian = true),
        SupportedLanguage("pa", "Punjabi", "ਪੰਜਾਬੀ", "🇮🇳", isIndian = true),
        SupportedLanguage("as", "Assamese", "\u0985\u09b8\u09ae\u09c0\u09af\u09bc\u09be", "🇮🇳", isIndian = true),
        SupportedLanguage("mai", "Maithili", "मैथिली", "🇮🇳", isIndian = true),
        SupportedLanguage("bho", "Bhojpuri", "भोजपुरी", "🇮🇳", isIndian = true),
        SupportedLanguage("sa", "Sanskrit", "संस्कृतम्", "🇮🇳", isIndian = true),
        SupportedLanguage("es", "Spanish", "Español", "🇪🇸"),
        SupportedLanguage("fr", "French", "Français", "🇫🇷"),
        SupportedLanguage("de", "German", "Deutsch", "🇩🇪"),
        SupportedLanguage("ar", "Arabic", "العربية", "🇸🇦"),
        SupportedLanguage("ru", "Russian", "Русский", "🇷🇺"),
        SupportedLanguage("zh", "Mandarin", "中文", "🇨🇳"),
        SupportedLanguage("ja", "Japanese", "日本語", "🇯🇵"),
        SupportedLanguage("pt", "Portuguese", "Português", "🇵🇹")
    )

    fun getSupportedLanguages(): List<SupportedLanguage> = supportedLanguages

    /**
     * Trims and lowercases first, so " EN " finds English; an unknown or empty code gives null.
     */
    fun findByCode(code: String): SupportedLanguage? {
        val normalizedCode = code.trim().lowercase(Locale.ROOT)
        return supportedLanguages.firstOrNull { it.code == normalizedCode }
    }

    /**
     * Only the language subtag counts, so hi-IN gives Hindi, fr-CA gives French, and an unlisted
     * language such as sw falls back to the "en" entry, which must stay in the list.
     */
    fun resolveDefaultLanguage(locale: Locale = Locale.getDefault()): SupportedLanguage {
        val languageCode = locale.language.lowercase(Locale.ROOT)
        return findByCode(languageCode) ?: supportedLanguages.first { it.code == "en" }
    }

    /**
     * Matches the query against the code, the English name and the native name. For example, "gu"
     * returns Telugu, Gujarati and Portuguese, in catalog order, and a blank query returns the
     * whole list.
     */
    fun filterLanguages(query: String): List<SupportedLanguage> {
        val normalizedQuery = query.trim().lowercase(Locale.ROOT)
        if (normalizedQuery.isBlank()) return supportedLanguages
        return supportedLanguages.filter { language ->
            language.code.contains(normalizedQuery) ||
                language.name.lowercase(Locale.ROOT).contains(normalizedQuery) ||
                language.nativeName.lowercase(Locale.ROOT).contains(normalizedQuery)
        }
    }
}
