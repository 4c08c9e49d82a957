package chat.nco.app.data.translation

/**
 * Central registry coordinating the detection and transliteration of modular romanized Indian languages.
 * Performs confidence scoring across all modules and determines the best matching language.
 */
object RomanizedRegistry {
    /**
     * List order breaks ties. A later module must score strictly higher to replace an earlier one,
     * so Hinglish wins any tie.
     */
    private val modules = mutableListOf<RomanizedLanguageModule>(
        HinglishModule,
        TanglishModule,
        BhojpuriModule
    )

    /**
     * Registers a module unless one with the same language code is already registered.
     */
    fun registerModule(module: RomanizedLanguageModule) {
        if (modules.none { it.languageCode == module.languageCode }) {
            modules.add(module)
        }
    }

    /**
     * Returns a copy, so callers cannot change the registered set.
     */
    fun getModules(): List<RomanizedLanguageModule> = modules.toList()

    fun findModule(code: String): RomanizedLanguageModule? {
        return modules.find { it.languageCode.equals(code, ignoreCase = true) }
    }

    /**
     * Determines if the text uses standard Latin script characters and no other scripts,
     * ensuring native scripts like Devanagari, Tamil, etc. bypass transliteration.
     */
    fun isLatinScript(text: String): Boolean {
        var hasLatin = false
        var hasOtherScript = false
        for (c in text) {
            // Only ASCII letters count as Latin. Digits, punctuation and emoji affect neither
            // flag.
            if (c in 'a'..'z' || c in 'A'..'Z') {
                hasLatin = true
            } else if (c.code > 127 && Character.isLetter(c)) {
                hasOtherScript = true
            }
        }
        return hasLatin && !hasOtherScript
    }

    /**
     * Analyzes incoming sentence, performs confidence scoring across all loaded modules,
     * and returns the native conversion if the confidence threshold is met.
     */
    fun process(text: String, preferredCode: String? = null): DetectionResult? {
        if (text.isBlank() || !isLatinScript(text)) return null

        var bestScore = 0f
        var bestModule: RomanizedLanguageModule? = null

        for (mod in modules) {
            // Keyword-based confidence scoring
            var score = mod.confidence(text)
            
            // If the preferred language matches this module's language, boost confidence
            if (preferredCode != null && mod.languageCode.equals(preferredCode, ignoreCase = true)) {
                // The boost is applied after the module's clamp. Example: 0.9 becomes 1.125, and
                // that value is returned as the confidence.
                score *= 1.25f
            }

            // A score of 0 never selects a module, because bestScore starts at 0.
            if (score > bestScore) {
                bestScore = score
                bestModule = mod
            }
        }

        // Detection threshold. Allowing lower threshold for multi-word sentences.
        val threshold = if (text.trim().contains(" ")) 0.28f else 0.45f

        if (bestModule != null && bestScore >= threshold) {
            val nativeText = bestModule.toNative(text)
            return DetectionResult(
                languageCode = bestModule.languageCode,
                nativeText = nativeText,
                confidence = bestScore,
                moduleName = bestModule.displayName
            )
        }
        return null
    }
}
