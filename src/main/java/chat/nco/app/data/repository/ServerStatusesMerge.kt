/*
 * Replaces the three status rails wholesale with server data: own statuses, statuses from recent
 * and viewed groups, and statuses from muted groups. Each rail is assigned rather than merged, so
 * entries absent from the server response disappear. Preferences are persisted after all three are
 * set.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.ServerContactStatusGroup
import chat.nco.app.data.net.ServerStatusItem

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
        val mine = myServerStatuses.map { DemoDataRepository.mapServerStatus(it, isMyStatus = true) }
        // Recent and viewed share one rail, and each status takes its group's username and mute
        // flag.
        val others = (recent + viewed).flatMap { g ->
            g.statuses.map { DemoDataRepository.mapServerStatus(it, isMyStatus = false, groupAuthor = g.username, isMuted = g.isMuted) }
        }
        // Statuses here are marked muted regardless of the group's own isMuted flag.
        val mutedRail = muted.flatMap { g ->
            g.statuses.map { DemoDataRepository.mapServerStatus(it, isMyStatus = false, groupAuthor = g.username, isMuted = true) }
        }
        DemoDataRepository._myStatuses.value = mine
        DemoDataRepository._statuses.value = others
        DemoDataRepository._mutedStatuses.value = mutedRail
        DemoDataRepository.persistPrefs()
    }
}
