/*
 * Scores how much romanized text reads as Hindi and rewrites known romanized words into
 * Devanagari. The score is the share of words found in one fixed, lowercase-keyed dictionary, with
 * no marker boost. toNative uses the same dictionary to swap whole words while leaving spaces and
 * punctuation in place. Neither method changes state, so calls can come in any order.
 */
package chat.nco.app.data.translation

object HinglishModule : RomanizedLanguageModule {
    override val languageCode: String = "hi"
    override val displayName: String = "Hindi (Hinglish)"
    override val targetScript: String = "Devanagari"
    override val version: String = "1.0.0"

    /**
     * Keys are lowercase ASCII, and variant spellings like "nahi", "nahin" and "nhi" share one
     * Devanagari form.
     */
    private val dictionary: Map<String, String> = mapOf(
        "kya" to "क्या", "kyaa" to "क्या", "hai" to "है", "hain" to "हैं", "hae" to "है",
        "nahi" to "नहीं", "nahin" to "नहीं", "nhi" to "नहीं",
        "kaise" to "कैसे", "kese" to "कैसे", "kaisa" to "कैसा", "kaisi" to "कैसी",
        "ho" to "हो", "hoon" to "हूँ", "hu" to "हूँ",
        "aap" to "आप", "ap" to "आप", "tum" to "तुम", "hum" to "हम",
        "main" to "मैं", "mein" to "में", "ka" to "का", "ke" to "के", "ki" to "की", "ko" to "को", "se" to "से",
        "achha" to "अच्छा", "achha" to "अच्छा", "achhi" to "अच्छी", "badhiya" to "बढ़िया",
        "theek" to "ठीक", "thik" to "ठीक", "bhai" to "भाई", "namaste" to "नमस्ते",
        "shukriya" to "शुक्रिया", "dhanyawad" to "धन्यवाद",
        "kahan" to "कहाँ", "kaha" to "कहाँ", "yahan" to "यहाँ", "yaha" to "यहाँ",
        "wahan" to "वहाँ", "waha" to "वहाँ",
        "kab" to "कब", "kyun" to "क्यों", "kyu" to "क्यों",
        "bolo" to "बोलो", "batao" to "बताओ", "suno" to "सुनो",
        "samajh" to "समझ", "aaya" to "आया", "aayi" to "आयी",
        "gaya" to "गया", "gayi" to "गयी", "chalo" to "चलो",
        "baat" to "बात", "karo" to "करो", "kar" to "कर",
        "rahe" to "रहे", "rahi" to "रही", "raha" to "रहा",
        "kal" to "कल", "aaj" to "आज", "ab" to "अब", "bahut" to "बहुत", "bohot" to "बहुत",
        "dost" to "दोस्त", "yaar" to "यार", "sirf" to "सिर्फ", "lekin" to "लेकिन", "par" to "पर"
    )

    override fun confidence(text: String): Float {
        val lower = text.lowercase()
        // Split on any run of non-alphanumeric characters
        val words = lower.split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() }
        // Text with no ASCII letters or digits returns 0 here, which avoids a division by zero.
        if (words.isEmpty()) return 0f
        
        var matchCount = 0
        for (w in words) {
            if (dictionary.containsKey(w)) {
                matchCount++
            }
        }
        // For "kya haal hai bhai", three of the four words are keys, giving 0.75.
        return (matchCount.toFloat() / words.size).coerceIn(0f, 1f)
    }

    override fun toNative(text: String): String {
        // Split string but keep the delimiters
        val words = text.split(Regex("(?<=[^a-zA-Z0-9])|(?=[^a-zA-Z0-9])"))
        val sb = StringBuilder()
        for (w in words) {
            // Lookup is case-insensitive, so "Kya" becomes "क्या", while unmatched pieces keep
            // their original case.
            val lower = w.lowercase()
            val mapped = dictionary[lower]
            if (mapped != null) {
                sb.append(mapped)
            } else {
                sb.append(w)
            }
        }
        return sb.toString()
    }
}
