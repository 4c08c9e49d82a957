/*
 * Function object returning null for every item, whatever its argument.
 */
package chat.nco.app.ui.screens.status

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
