// Stand-in for com.google.mlkit:language-id, which Maven Central does not serve here (only
// com.google.mlkit:common is): only the members MessageTranslator calls, written for NCO Chat from
// its callers. With no model, the language is identified from the text's Unicode script; Latin
// and other scripts shared by many languages are reported undetermined ("und").
package com.google.mlkit.nl.languageid

object LanguageIdentification {
    fun getClient(): LanguageIdentifier = LanguageIdentifier()
}
