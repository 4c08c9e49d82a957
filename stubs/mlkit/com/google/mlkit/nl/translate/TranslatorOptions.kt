// Stand-in for com.google.mlkit:translate (not served here): only the members MessageTranslator
// calls. Written for NCO Chat from its callers; see Translation.kt.
package com.google.mlkit.nl.translate

/** A source and a target language, each a [TranslateLanguage] code. */
class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""

        fun setSourceLanguage(language: String): Builder = apply { source = language }
        fun setTargetLanguage(language: String): Builder = apply { target = language }
        fun build(): TranslatorOptions = TranslatorOptions(source, target)
    }
}
