/*
 * Accepts a string and does nothing with it, for callers needing a callback.
 */
package chat.nco.app.data.repository


internal object IgnoredStringCallback : Function1<String, Unit> {
    override fun invoke(s: String) { }
}
