/*
 * Carries one detection outcome: language code, converted text, score and module's display name.
 */
package chat.nco.app.data.translation

data class DetectionResult(
    val languageCode: String,
    val nativeText: String,
    val confidence: Float,
    val moduleName: String
)
