/*
 * Refreshes server conversations after a member removal succeeds, or shows an error toast;
 * onComplete runs in both cases.
 */
package chat.nco.app.data.repository

class RemoveGroupMemberHandler(
    private val onComplete: (Boolean) -> Unit,
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, err: String?) {
        if (ok) {
            DemoDataRepository.fetchServerConversations()
        } else {
            DemoDataRepository._toastMessage.value = "Failed to remove member: $err"
        }
        onComplete(ok)
    }
}
