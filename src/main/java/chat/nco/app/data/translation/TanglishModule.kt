/*
 * Converts Romanized Tamil words to Tamil script through one fixed lookup table, which two
 * independent operations only read. confidence scores how much of a text is Romanized Tamil, and
 * toNative rewrites matching words in place while keeping everything else. Both lowercase a word
 * before lookup, so matching ignores case.
 */
package chat.nco.app.data.translation

/**
 * Tamil Tanglish (Romanized Tamil) → Tamil script dictionary.
 *
 * Detection: confidence is the share of words found in this dictionary.
 */
object TanglishModule : RomanizedLanguageModule {

    override val languageCode: String = "ta"
    override val displayName: String = "Tamil (Tanglish)"
    override val targetScript: String = "Tamil"
    override val version: String = "1.0.0"

    /**
     * Keys must stay lowercase ASCII to be reachable from lowercased input; several spellings,
     * such as "epdi" and "eppadi", share one Tamil value.
     */
    private val dictionary: Map<String, String> = mapOf(
        // Greetings
        "vanakkam" to "வணக்கம்",
        "eppadi" to "எப்படி",
        "epdi" to "எப்படி",
        "irukkinga" to "இருக்கிறீர்கள்",
        "irukkeenga" to "இருக்கிறீர்கள்",
        "irukken" to "இருக்கிறேன்",
        "iruka" to "இருக்கா",
        "irukku" to "இருக்கு",
        // Common verbs/words
        "enna" to "என்ன",
        "yena" to "என்ன",
        "panreenga" to "பண்றீங்க",
        "panringa" to "பண்றீங்க",
        "pandringa" to "பண்றீங்க",
        "panra" to "பண்ற",
        "nalla" to "நல்ல",
        "nallaa" to "நல்லா",
        "romba" to "ரொம்ப",
        "rombaa" to "ரொம்ப",
        "nanba" to "நண்பா",
        "nanbi" to "நண்பி",
        "thala" to "தல",
        "thambi" to "தம்பி",
        "anna" to "அண்ணா",
        "akka" to "அக்கா",
        "sari" to "சரி",
        "seri" to "சரி",
        "aama" to "ஆமா",
        "aamaam" to "ஆமாம்",
        "illa" to "இல்லை",
        "illai" to "இல்லை",
        "saaptiya" to "சாப்பிட்டியா",
        "saaptingala" to "சாப்பிட்டீங்களா",
        "saapten" to "சாப்பிட்டேன்",
        "enga" to "எங்கே",
        "enge" to "எங்கே",
        "inga" to "இங்க",
        "anga" to "அங்க",
        "eppo" to "எப்போ",
        "yeppo" to "எப்போ",
        "ippo" to "இப்போ",
        "appo" to "அப்போ",
        "poitu" to "போயிட்டு",
        "varen" to "வாரேன்",
        "vaanga" to "வாங்க",
        "ponga" to "போங்க",
        "theriyum" to "தெரியும்",
        "theriyadhu" to "தெரியாது",
        "puriyala" to "புரியல",
        "purinjidha" to "புரிஞ்சதா",
        "pesu" to "பேசு",
        "solunga" to "சொல்லுங்க",
        "sollu" to "சொல்லு",
        "paarkalam" to "பார்க்கலாம்",
        "paakalam" to "பாக்கலாம்",
        "mikka" to "மிக்க",
        "nandri" to "நன்றி"
    )

    override fun confidence(text: String): Float {
        // After lowercasing, any character outside a-z and 0-9 acts as a separator, including
        // Tamil script, so text already in Tamil yields no words and scores 0.
        val words = text.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return 0f
        val matchCount = words.count { dictionary.containsKey(it) }
        // Example: "Vanakkam, eppadi irukkinga bro?" gives four words, three in the table, so 3/4
        // = 0.75.
        return (matchCount.toFloat() / words.size).coerceIn(0f, 1f)
    }

    /**
     * The split happens at zero-width positions around each non-alphanumeric character, so every
     * such character becomes its own token and letter runs stay whole; rejoining keeps the
     * original spacing, e.g. "Romba nandri!" becomes "ரொம்ப நன்றி!".
     */
    override fun toNative(text: String): String {
        // Replace word-by-word from dictionary (case-insensitive)
        val words = Regex("(?<=[^a-zA-Z0-9])|(?=[^a-zA-Z0-9])").split(text)
        val sb = StringBuilder()
        for (word in words) {
            val lower = word.lowercase()
            val replacement = dictionary[lower]
            if (replacement != null) {
                sb.append(replacement)
            } else {
                // Unknown words keep their original case, since only the lookup key is lowercased.
                sb.append(word)
            }
        }
        return sb.toString()
    }
}
