package chat.nco.app.ui.screens.status

class ItemKeyAt(
  private val key: kotlin.Function1<kotlin.Any?, kotlin.Any?>,
  private val items: kotlin.collections.List<kotlin.Any?>,
) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
  /**
   * Throws IndexOutOfBoundsException when index falls outside items.
   */
  public override fun invoke(index: kotlin.Int): kotlin.Any? = key(
      items[index]
  )
}
