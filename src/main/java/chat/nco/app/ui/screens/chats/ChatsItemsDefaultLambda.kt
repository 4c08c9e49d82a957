package chat.nco.app.ui.screens.chats

// Default content type for list items: none.
object ChatsItemsDefaultLambda : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument; with a Nothing? return type, null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
