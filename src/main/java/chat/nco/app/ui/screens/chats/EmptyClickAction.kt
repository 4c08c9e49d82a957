/*
 * Function object taking no arguments whose invoke does nothing at all.
 */
package chat.nco.app.ui.screens.chats

private object EmptyClickAction : () -> Unit {
    override fun invoke() {}
}
