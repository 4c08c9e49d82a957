/*
 * Moves a locally created channel to the id the server returned: its posts under chId are re-keyed
 * with channelId rewritten, the channel entry takes the new id, and prefs are persisted.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.ServerChannel

internal class ChannelCreatedCallback(private val chId: String) : Function2<ServerChannel?, String?, Unit> {
    override fun invoke(serverCh: ServerChannel?, err: String?) {
        // A null result, or an id equal to chId, leaves all state as is; err is not read.
        if (serverCh != null && serverCh.id != chId) {
            val sId = serverCh.id
            val pending = DemoDataRepository._channelPosts.value[chId] ?: emptyList()
            DemoDataRepository._channelPosts.value =
                DemoDataRepository._channelPosts.value - chId + (sId to pending.map { it.copy(channelId = sId) })
            DemoDataRepository._channels.value =
                DemoDataRepository._channels.value.map { if (it.id == chId) it.copy(id = sId) else it }
            DemoDataRepository.persistPrefs()
        }
    }
}
