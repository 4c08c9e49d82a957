// Stand-in for com.google.mlkit:translate, which Maven Central does not serve here: only the
// members MessageTranslator calls. Written for NCO Chat from its callers; see Translation.kt.
package com.google.mlkit.nl.translate

/** The BCP-47 codes of the languages on-device translation covers. */
object TranslateLanguage {
    const val ENGLISH = "en"
    const val HINDI = "hi"

    private val supported = setOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
    )

    /** The code itself when translation covers it, else null. */
    fun fromLanguageTag(languageTag: String): String? = languageTag.takeIf { it in supported }
}
