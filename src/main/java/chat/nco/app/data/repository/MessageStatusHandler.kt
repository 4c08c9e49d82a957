/*
 * A two-argument callback that forwards a message id and a status string to
 * DemoDataRepository.updateMessageDeliveryState.
 */
package chat.nco.app.data.repository

internal object MessageStatusHandler :
    Function2<String, String, (Unit)> {
    // Delivery-receipt callback
    override fun invoke(msgId: String, status: String) {
        DemoDataRepository.updateMessageDeliveryState(msgId, status)
    }
}
