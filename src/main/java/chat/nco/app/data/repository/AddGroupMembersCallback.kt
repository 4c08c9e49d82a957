/*
 * On success it refreshes server conversations, and on failure it shows a toast with the error;
 * onComplete receives the flag either way.
 */
package chat.nco.app.data.repository

internal class AddGroupMembersCallback(
    private val onComplete: (Boolean) -> Unit,
) : Function2<Boolean, String?, Unit> {
    override fun invoke(ok: Boolean, err: String?) {
        if (ok) {
            DemoDataRepository.fetchServerConversations()
        } else {
            DemoDataRepository._toastMessage.value = "Failed to add members: $err"
        }
        onComplete(ok)
    }
}
