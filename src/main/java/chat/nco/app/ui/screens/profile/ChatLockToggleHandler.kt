/*
 * Toggles the chat lock for contactId through DemoDataRepository, without showing feedback.
 */
package chat.nco.app.ui.screens.profile

import chat.nco.app.data.repository.DemoDataRepository

internal fun ChatLockToggleHandler(contactId: String, isLocked: Boolean) {
    DemoDataRepository.toggleLockChat(contactId)
}
