// Stand-in for com.google.mlkit:translate (not served here): only the members MessageTranslator
// calls. Written for NCO Chat from its callers; see Translation.kt.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions

/** Translates between the two languages of its [TranslatorOptions] once their model is on the device. */
interface Translator {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void>
    fun translate(input: String): Task<String>
}
