/*
 * Adapts the supplied callback into a function object that forwards each invocation.
 */
package chat.nco.app.ui.screens.profile

internal class LinkedDevicesClickLambda(
    private val onLinkedDevicesClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onLinkedDevicesClick()
    }
}
