/*
 * Wraps the given toggle callback in a lambda that simply invokes it.
 */
package chat.nco.app.ui.screens.chats

internal fun playToggleAction(onPlayToggle: () -> Unit): () -> Unit = {
    onPlayToggle()
}
