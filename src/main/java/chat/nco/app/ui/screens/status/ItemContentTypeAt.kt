/*
 * Turns a per-item content type function into a function of a list index.
 */
package chat.nco.app.ui.screens.status

class ItemContentTypeAt(
  private val contentType: kotlin.Function1<kotlin.Any?, kotlin.Any?>,
  private val items: kotlin.collections.List<kotlin.Any?>,
) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
  /**
   * An index outside the list bounds throws, because items is read directly.
   */
  public override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(
      items[index]
  )
}

private class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
