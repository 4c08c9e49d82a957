package chat.nco.app.data.repository

import chat.nco.app.data.net.ServerContactStatusGroup
import chat.nco.app.data.net.ServerStatusItem
import kotlin.jvm.functions.Function4

/**
 * Merge full backend status set back into local rails.
 */
internal object ServerStatusesMerge : Function4<List<ServerStatusItem>, List<ServerContactStatusGroup>, List<ServerContactStatusGroup>, List<ServerContactStatusGroup>, Unit> {
    override fun invoke(
        myServerStatuses: List<ServerStatusItem>,
        recent: List<ServerContactStatusGroup>,
        viewed: List<ServerContactStatusGroup>,
        muted: List<ServerContactStatusGroup>,
    ) {
        val mine = myServerStatuses.map { DemoDataRepository.mapServerStatus(it, isMine = true) }
        // Recent and viewed share one rail and keep each group's own mute flag.
        val others = (recent + viewed).flatMap { g ->
            g.statuses.map { DemoDataRepository.mapServerStatus(it, isMine = false, contactName = g.username, isMuted = g.isMuted) }
        }
        // Everything from the muted groups is marked muted, whatever its own flag says.
        val mutedRail = muted.flatMap { g ->
            g.statuses.map { DemoDataRepository.mapServerStatus(it, isMine = false, contactName = g.username, isMuted = true) }
        }
        // Each rail is replaced wholesale, so an empty server list clears it locally.
        DemoDataRepository._myStatuses.value = mine
        DemoDataRepository._statuses.value = others
        DemoDataRepository._mutedStatuses.value = mutedRail
        DemoDataRepository.persistPrefs()
    }
}
