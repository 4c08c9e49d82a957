package chat.nco.app.data.net

import chat.nco.app.data.translation.RomanizedRegistry
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.ConcurrentHashMap

object MessageTranslator {

    private const val TAG = "MessageTranslator"

    // One Translator client per (source→target) language pair, created on demand and cached.
    private val translators = ConcurrentHashMap<String, Translator>()

    // Single language identifier client, created on first use and reused for every request.
    private val languageIdentifier by lazy { LanguageIdentification.getClient() }

    /**
     * Maps common language display names (lowercased) to ML Kit BCP-47 language tags.
     */
    private val namesToTags = mapOf(
        "hindi" to "hi",
        "english" to "en",
        "bengali" to "bn",
        "telugu" to "te",
        "marathi" to "mr",
        "tamil" to "ta",
        "gujarati" to "gu",
        "urdu" to "ur",
        "kannada" to "kn",
        "spanish" to "es",
        "french" to "fr",
        "german" to "de",
        "russian" to "ru",
        "japanese" to "ja",
        "arabic" to "ar",
        "mandarin" to "zh",
        "portuguese" to "pt",
        "korean" to "ko"
    )

    /**
     * Resolves a language entry to an ML Kit [TranslateLanguage] tag if ML Kit supports it.
     * Accepts either a common display NAME ("Hindi", "English") or a raw ML Kit BCP-47
     * tag ("hi", "en"). Returns null for anything unsupported.
     *
     * Search path (sequential, fast-path → normalized fallback):
     *   1. direct tag match  ("hi"  → TranslateLanguage.HINDI)
     *   2. BCP-47 parsed variant ("hi-IN" → "hi")  — handles region tags
     *   3. name match with any suffix in parentheses stripped ("hindi" → "hi" → TranslateLanguage.HINDI)
     */
    fun tagFor(input: String): String? {
        val clean = input.trim().lowercase()

        // 1. Direct tag match
        if (namesToTags.containsValue(clean)) return TranslateLanguage.fromLanguageTag(clean)

        // 2. BCP-47 parsed variant ("hi-IN" -> "hi", "zh-Hans-CN" -> "zh")
        val langCodeOnly = clean.split("-")[0].split("_")[0].trim()
        // Keeps the part before the first "-" or "_", so "zh-Hans-CN" becomes "zh" and "pt_BR"
        // becomes "pt".
        if (namesToTags.containsValue(langCodeOnly)) return TranslateLanguage.fromLanguageTag(langCodeOnly)

        // 3. Name-search on normalized string
        val key = clean.substringBefore("(").trim()
        // Drops any "(...)" suffix and then anything after "-", so "Hindi (India)" and
        // "english-us" both resolve to "hindi" and "english".
        val tag = namesToTags[key] ?: namesToTags[key.split("-")[0]] ?: return null
        return TranslateLanguage.fromLanguageTag(tag)
    }

    /**
     * Pre-installs the ML Kit translation model for the given target language in the background.
     * This is non-blocking and reports progress/success/failure through the callback.
     */
    fun preinstallLanguageModel(targetLanguageCode: String, onProgress: ((Boolean, String?) -> Unit)? = null) {
        val targetTag = tagFor(targetLanguageCode)
        if (targetTag == null) {
            android.util.Log.d(TAG, "No ML Kit translation model needed/available for: $targetLanguageCode")
            onProgress?.invoke(false, "Unsupported language tag")
            return
        }

        // Source English if target isn't English, else Hindi
        val sourceTag = if (targetTag == TranslateLanguage.ENGLISH) TranslateLanguage.HINDI else TranslateLanguage.ENGLISH
        // Uses the same "source>target" key format as translateIfNeeded, so a client created here
        // is reused there.
        val key = "$sourceTag>$targetTag"
        val translator = translators.getOrPut(key) {
            val options = TranslatorOptions.Builder()
                .setSourceLanguage(sourceTag)
                .setTargetLanguage(targetTag)
                .build()
            Translation.getClient(options)
        }

        // Default conditions add no Wi-Fi or charging requirement, so the download may start on
        // any network.
        val conditions = DownloadConditions.Builder().build()
        android.util.Log.d(TAG, "Starting background language pack download for: $targetTag (source: $sourceTag)")
        
        translator.downloadModelIfNeeded(conditions)
            .addOnSuccessListener {
                android.util.Log.d(TAG, "Background language pack installed successfully for: $targetTag")
                onProgress?.invoke(true, null)
            }
            .addOnFailureListener { e ->
                android.util.Log.w(TAG, "Background language pack download failed for $targetTag: ${e.message}")
                onProgress?.invoke(false, e.message)
            }
    }

    /**
     * Gets the display name of a given ML Kit BCP-47 language tag.
     */
    fun displayNameFor(tag: String): String {
        // Check our Romanized Engine Registry modules first
        val foundModule = RomanizedRegistry.findModule(tag)
        if (foundModule != null) {
            return foundModule.displayName
        }
        
        // Fall back to standard namesToTags matching
        val entry = namesToTags.entries.firstOrNull { it.value == tag }
        if (entry != null) {
            val name = entry.key
            // Capitalises only the first letter, so "hindi" becomes "Hindi".
            return if (name.isNotEmpty()) name.substring(0, 1).uppercase() + name.substring(1) else name
        }
        // Unknown tags are returned as given, for example "xx" stays "xx".
        return tag
    }

    /**
     * Translates [text] into the language identified by [targetTag] (an ML Kit BCP-47 tag).
     * Romanized text recognized by [RomanizedRegistry] is first converted to native script;
     * [onResult] then receives the translation, or the native-script text if it is already in
     * the target language or translating it fails. Otherwise the source language is detected
     * with ML Kit; if it is unidentifiable, unsupported, equal to the target, or any error
     * occurs, [onResult] is called with nulls so the caller leaves the original text untouched.
     */
    fun translateIfNeeded(
        text: String,
        targetTag: String,
        preferredRomanizedCode: String? = null,
        onResult: (String?, String?) -> Unit
    ) {
        // Blank text and text over 2000 characters are never translated, and the caller gets
        // nulls.
        if (text.isBlank() || text.length > 2000) {
            onResult(null, null)
            return
        }

        // 1. Try standalone Romanized Engine conversion first!
        val romanResult = RomanizedRegistry.process(text, preferredRomanizedCode)
        if (romanResult != null) {
            val romanizedSourceTag = romanResult.languageCode
            // Native-script form of the romanized text
            val nativeText = romanResult.nativeText
            // Same language as the target, so the native-script text is the result and ML Kit is
            // not involved.
            if (romanizedSourceTag == targetTag) {
                // Same language — only the native-script text is needed
                onResult(nativeText, romanizedSourceTag)
                return
            }

            // If the target is something else, chain the native-script text into ML Kit
            val mlKitSourceTag = if (romanizedSourceTag == "bho") TranslateLanguage.HINDI else romanizedSourceTag
            val key = "$mlKitSourceTag>$targetTag"
            val translator = translators.getOrPut(key) {
                val options = TranslatorOptions.Builder()
                    .setSourceLanguage(mlKitSourceTag)
                    .setTargetLanguage(targetTag)
                    .build()
                Translation.getClient(options)
            }

            val conditions = DownloadConditions.Builder().build()
            // In this branch every failure still delivers the native-script text, never nulls.
            translator.downloadModelIfNeeded(conditions)
                .addOnSuccessListener {
                    translator.translate(nativeText)
                        .addOnSuccessListener { translated -> onResult(translated, romanizedSourceTag) }
                        .addOnFailureListener { onResult(nativeText, romanizedSourceTag) }
                }
                .addOnFailureListener { onResult(nativeText, romanizedSourceTag) }
            return
        }

        // 2. Fall back to standard ML Kit identification chain!
        languageIdentifier.identifyLanguage(text)
            .addOnSuccessListener { languageTag ->
                if (languageTag == "und") {
                    // "und" is the identifier's undetermined result.
                    onResult(null, null)
                    return@addOnSuccessListener
                }
                // Null when the detected language has no ML Kit translation model.
                val sourceTag: String? = TranslateLanguage.fromLanguageTag(languageTag)
                // Text already in the target language is left untouched.
                if (sourceTag == null || sourceTag == targetTag) {
                    onResult(null, null)
                    return@addOnSuccessListener
                }

                val key = "$sourceTag>$targetTag"
                val translator = translators.getOrPut(key) {
                    val options = TranslatorOptions.Builder()
                        .setSourceLanguage(sourceTag)
                        .setTargetLanguage(targetTag)
                        .build()
                    Translation.getClient(options)
                }

                val conditions = DownloadConditions.Builder().build()
                translator.downloadModelIfNeeded(conditions)
                    .addOnSuccessListener {
                        // targetTag is passed to ML Kit unchecked, so it must already be a
                        // supported ML Kit tag.
                        translator.translate(text)
                            .addOnSuccessListener { translated -> onResult(translated, sourceTag) }
                            .addOnFailureListener { e ->
                                android.util.Log.w(TAG, "translate failed: ${e.message}")
                                onResult(null, null)
                            }
                    }
                    .addOnFailureListener { e ->
                        android.util.Log.w(TAG, "model download failed: ${e.message}")
                        onResult(null, null)
                    }
            }
            .addOnFailureListener {
                // An identification error is treated like an unknown language.
                onResult(null, null)
            }
    }
}
