/*
 * Receives a translation for one incoming message. When it differs from the original text, it
 * writes the translation onto that message in the conversation, sets it as the chat's last-message
 * preview and persists.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.LiveIncomingMessage
import chat.nco.app.data.net.MessageTranslator

internal class IncomingTranslationHandler(
    private val textToTranslate: String,
    private val convId: String,
    private val liveMsg: LiveIncomingMessage,
) : Function2<String?, String?, Unit> {
    override fun invoke(translated: String?, sourceTag: String?) {
        if (translated != null && translated != textToTranslate) {
            DemoDataRepository._messages.value = DemoDataRepository._messages.value + (convId to DemoDataRepository._messages.value[convId].orEmpty().map {
                // The source tag becomes a display name only when present; otherwise
                // translatedFrom stays null.
                if (it.id == liveMsg.messageId) it.copy(translatedText = translated, translatedFrom = sourceTag?.let { s -> MessageTranslator.displayNameFor(s) }) else it
            })
            DemoDataRepository._chats.value = DemoDataRepository._chats.value.map {
                if (it.id == convId) it.copy(lastMessage = translated)
                else it
            }
            DemoDataRepository.persistPrefs()
        }
    }
}
