// Stand-in for com.google.mlkit:language-id (not served here): only the members MessageTranslator
// calls; see LanguageIdentification.kt.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Identifies a text's language by the script most of its letters are written in. */
class LanguageIdentifier internal constructor() {

    fun identifyLanguage(text: String): Task<String> = Tasks.forResult(identify(text))

    private fun identify(text: String): String {
        val counts = HashMap<Character.UnicodeScript, Int>()
        text.codePoints().filter { Character.isLetter(it) }.forEach { cp ->
            val script = Character.UnicodeScript.of(cp)
            counts[script] = (counts[script] ?: 0) + 1
        }
        // Japanese mixes kana into Han text, so any kana decides it.
        if (counts.containsKey(Character.UnicodeScript.HIRAGANA) || counts.containsKey(Character.UnicodeScript.KATAKANA)) {
            return "ja"
        }
        val script = counts.maxByOrNull { it.value }?.key ?: return UNDETERMINED
        return when (script) {
            Character.UnicodeScript.DEVANAGARI -> "hi"
            Character.UnicodeScript.BENGALI -> "bn"
            Character.UnicodeScript.GURMUKHI -> "pa"
            Character.UnicodeScript.GUJARATI -> "gu"
            Character.UnicodeScript.ORIYA -> "or"
            Character.UnicodeScript.TAMIL -> "ta"
            Character.UnicodeScript.TELUGU -> "te"
            Character.UnicodeScript.KANNADA -> "kn"
            Character.UnicodeScript.MALAYALAM -> "ml"
            Character.UnicodeScript.SINHALA -> "si"
            Character.UnicodeScript.THAI -> "th"
            Character.UnicodeScript.LAO -> "lo"
            Character.UnicodeScript.MYANMAR -> "my"
            Character.UnicodeScript.KHMER -> "km"
            Character.UnicodeScript.GEORGIAN -> "ka"
            Character.UnicodeScript.ARMENIAN -> "hy"
            Character.UnicodeScript.HEBREW -> "he"
            Character.UnicodeScript.GREEK -> "el"
            Character.UnicodeScript.ETHIOPIC -> "am"
            Character.UnicodeScript.HANGUL -> "ko"
            Character.UnicodeScript.HAN -> "zh"
            // Letters only Urdu writes (ٹ ڈ ڑ ں ہ ے) tell it apart from Arabic.
            Character.UnicodeScript.ARABIC -> if (text.any { it in URDU_LETTERS }) "ur" else "ar"
            // Letters only Ukrainian writes (є і ї ґ) tell it apart from Russian.
            Character.UnicodeScript.CYRILLIC -> if (text.lowercase().any { it in UKRAINIAN_LETTERS }) "uk" else "ru"
            else -> UNDETERMINED
        }
    }

    private companion object {
        const val UNDETERMINED = "und"
        const val URDU_LETTERS = "ٹڈڑںہے"
        const val UKRAINIAN_LETTERS = "єіїґ"
    }
}
