/*
 * Turns a per-item key function into a function of a list index.
 */
package chat.nco.app.ui.screens.status

class ItemKeyAt(
  private val key: kotlin.Function1<kotlin.Any?, kotlin.Any?>,
  private val items: kotlin.collections.List<kotlin.Any?>,
) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
  /**
   * The item is looked up at call time, so an index past the end throws instead of returning null.
   */
  public override fun invoke(index: kotlin.Int): kotlin.Any? = key(
      items[index]
  )
}

private class ItemKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
