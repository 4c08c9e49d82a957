package chat.nco.app.ui.screens.communities

// Default click handler that does nothing.
internal class CommunityCardNoOpAction : () -> Unit {
    /**
     * Holds no state, so one instance can serve any number of cards.
     */
    override fun invoke() {}
}
