/*
 * One subtitle line from a call, pairing the spoken text with its translation; isFinal defaults to
 * true.
 */
package chat.nco.app.data.models

data class CallSubtitle(
    val id: String,
    val speakerName: String,
    val originalText: String,
    val originalLanguage: String,
    val translatedText: String,
    val targetLanguage: String,
    val timestamp: String,
    val isFinal: Boolean = true
)
