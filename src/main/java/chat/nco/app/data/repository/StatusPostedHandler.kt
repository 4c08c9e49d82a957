/*
 * A callback that hands each ServerStatusItem it is given to
 * DemoDataRepository.handleIncomingStatus.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.ServerStatusItem

internal object StatusPostedHandler :
    Function1<ServerStatusItem, (Unit)> {
    override fun invoke(serverStatus: ServerStatusItem) {
        DemoDataRepository.handleIncomingStatus(serverStatus)
    }
}
