package chat.nco.app.ui.screens.communities

// Default click handler that does nothing.
internal class CommunityCardNoOpAction2 : () -> Unit {
    /**
     * Stateless like CommunityCardNoOpAction, so any instance can be reused across cards.
     */
    override fun invoke() {}
}
