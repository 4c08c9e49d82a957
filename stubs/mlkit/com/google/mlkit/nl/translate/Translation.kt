// Stand-in for com.google.mlkit:translate, which Maven Central does not serve here (only
// com.google.mlkit:common is): only the members MessageTranslator calls, written for NCO Chat from
// its callers. The translation models are downloaded from Google at run time and can't be had in
// this build, so every model download fails with an MlKitException saying so, and translate()
// fails as it does without a model; MessageTranslator's own fallbacks then run.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.model.DownloadConditions

object Translation {
    fun getClient(options: TranslatorOptions): Translator = ModelLessTranslator(options)

    private class ModelLessTranslator(private val options: TranslatorOptions) : Translator {
        private val pair get() = "${options.sourceLanguage}→${options.targetLanguage}"

        override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> =
            Tasks.forException(
                MlKitException(
                    "Translation model $pair can't be downloaded: this build has no ML Kit translate library",
                    MlKitException.UNAVAILABLE,
                )
            )

        override fun translate(input: String): Task<String> =
            Tasks.forException(
                MlKitException("Translation model $pair is not downloaded", MlKitException.FAILED_PRECONDITION)
            )
    }
}
