/*
 * Function object that ignores its argument and always returns null.
 */
package chat.nco.app.ui.screens.calls

private object NullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
