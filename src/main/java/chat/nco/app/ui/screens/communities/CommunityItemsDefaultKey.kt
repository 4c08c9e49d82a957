package chat.nco.app.ui.screens.communities

// Default content type for every item: none
internal object CommunityItemsDefaultContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item gets the same null type.
     */
    override operator fun invoke(it: Any?): Any? {
        return null
    }
}
