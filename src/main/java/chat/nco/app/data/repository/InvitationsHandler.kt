/*
 * Callback that replaces the repository's pending invitations state with each list it receives.
 */
package chat.nco.app.data.repository

import chat.nco.app.data.net.PendingInvitation

object InvitationsHandler : (List<PendingInvitation>) -> Unit {
    override fun invoke(list: List<PendingInvitation>) {
        DemoDataRepository._pendingInvitations.value = list
    }
}
