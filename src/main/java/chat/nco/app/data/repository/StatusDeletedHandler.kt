/*
 * A callback that forwards a status id and an author id to DemoDataRepository.handleDeletedStatus.
 */
package chat.nco.app.data.repository

internal object StatusDeletedHandler :
    Function2<String, String, (Unit)> {
    override fun invoke(statusId: String, authorId: String) {
        DemoDataRepository.handleDeletedStatus(statusId, authorId)
    }
}
