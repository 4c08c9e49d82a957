/*
 * Scores how much romanized text reads as Bhojpuri and rewrites known words into Devanagari. Both
 * methods read one fixed, lowercase-keyed dictionary and keep no other state. confidence adds the
 * share of dictionary hits to a boost from marker words. toNative splits the text while keeping
 * its delimiters, swaps each known word and rejoins the pieces.
 */
package chat.nco.app.data.translation

object BhojpuriModule : RomanizedLanguageModule {
    override val languageCode: String = "bho"
    override val displayName: String = "Bhojpuri (Romanized)"
    override val targetScript: String = "Devanagari"
    override val version: String = "1.0.0"

    /**
     * Keys are lowercase ASCII, and several spellings, such as "bada" and "baada", lead to the
     * same Devanagari form.
     */
    private val dictionary: Map<String, String> = mapOf(
        "ka" to "का", "kya" to "का",
        "haal" to "हाल", "chal" to "चाल",
        "ba" to "बा", "baani" to "बानी", "bani" to "बानी",
        "baada" to "बाड़ा", "bada" to "बाड़ा",
        "baate" to "बाटे", "bate" to "बाटे",
        "baari" to "बारी", "bari" to "बारी",
        "theek" to "ठीक", "thik" to "ठीक", "badhiya" to "बढ़िया", "sahi" to "सही",
        "sab" to "सब", "kuchh" to "कुछ", "kuch" to "कुछ",
        "kahan" to "कहाँ", "kaha" to "कहाँ",
        "yahan" to "यहाँ", "yaha" to "यहाँ",
        "jaat" to "जात", "aawat" to "आवत", "karat" to "करत",
        "raua" to "रउआ", "tohar" to "तोहार", "tohara" to "तोहरा",
        "hamar" to "हमार", "hamara" to "हमरा",
        "hum" to "हम", "tu" to "तू",
        "kahe" to "काहे", "kaise" to "कैसे", "kaisen" to "कैसन",
        "bhaiya" to "भैया", "babu" to "बाबू",
        "dost" to "दोस्त", "yaar" to "यार",
        "nu" to "नू", "ho" to "हो", "re" to "रे",
        "bujhat" to "बुझात", "bujhata" to "बुझाता", "bujhail" to "बुझाइल",
        "batawa" to "बताव", "suna" to "सुन", "chala" to "चल",
        "khana" to "खाना", "pani" to "पानी", "kha" to "खा", "pi" to "पी",
        "suta" to "सूत", "jaa" to "जा", "aawa" to "आव",
        "naahi" to "नाहीं", "nahi" to "नाहीं", "na" to "ना",
        "lekin" to "लेकिन", "aur" to "और", "se" to "से", "ke" to "के"
    )

    override fun confidence(text: String): Float {
        val lower = text.lowercase()
        // Any run of characters outside a-z and 0-9 acts as a separator, so "Kya haal ba?" yields
        // kya, haal and ba.
        val words = lower.split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return 0f
        
        // Every marker is also a dictionary key, so a marker word raises both counts.
        val bhojpuriMarkers = setOf("ba", "baani", "bani", "baada", "bada", "baate", "bate", "raua", "hamar", "tohar", "jaat", "aawat", "karat", "kahe", "kaisen", "bujhata", "bujhail", "batawa")
        var matchCount = 0
        var markerCount = 0
        for (w in words) {
            if (dictionary.containsKey(w)) {
                matchCount++
            }
            if (w in bhojpuriMarkers) {
                markerCount++
            }
        }
        val baseScore = matchCount.toFloat() / words.size
        // Each marker adds 0.35, so "how are you ba" scores 1/4 = 0.25 plus 0.35, giving 0.6.
        val markerBoost = if (markerCount > 0) markerCount * 0.35f else 0f
        // The clamp keeps marker-heavy text at no more than 1.
        return (baseScore + markerBoost).coerceIn(0f, 1f)
    }

    override fun toNative(text: String): String {
        // Zero-width split points on both sides of each non-alphanumeric character keep delimiters
        // as their own pieces, so rejoining restores the original spacing and punctuation.
        val words = text.split(Regex("(?<=[^a-zA-Z0-9])|(?=[^a-zA-Z0-9])"))
        val sb = StringBuilder()
        for (w in words) {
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
