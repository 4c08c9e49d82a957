/*
 * A callback that hands each LiveIncomingMessage it receives to
 * DemoDataRepository.handleIncomingLiveMessage.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.LiveIncomingMessage

internal object LiveMessageHandler :
    Function1<LiveIncomingMessage, (Unit)> {
    override fun invoke(liveMsg: LiveIncomingMessage) {
        DemoDataRepository.handleIncomingLiveMessage(liveMsg)
    }
}
