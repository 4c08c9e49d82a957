/*
 * Removes the invitation with invitationId from _pendingInvitations on every reply, whether
 * success is true or false; error is not read.
 */
package chat.nco.app.data.repository

internal class DeclineInvitationCallback(
    private val invitationId: String
) : Function2<Boolean, String?, Unit> {
    override fun invoke(success: Boolean, error: String?) {
        DemoDataRepository._pendingInvitations.value =
            DemoDataRepository._pendingInvitations.value.filter { inv -> inv.id != invitationId }
    }
}
