package chat.nco.app.ui.screens.status

/**
 * Single function object that ignores any input and returns null.
 */
private object StatusItemsNullLambda5 : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
