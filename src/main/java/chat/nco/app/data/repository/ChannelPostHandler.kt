/*
 * A one-argument callback that passes each ServerChannelPost it is given straight to
 * DemoDataRepository.handleIncomingChannelPost.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.ServerChannelPost

internal object ChannelPostHandler :
    Function1<ServerChannelPost, (Unit)> {
    override fun invoke(post: ServerChannelPost) {
        DemoDataRepository.handleIncomingChannelPost(post)
    }
}
