package chat.nco.app.ui.screens.status

// Default content type for a status item: none.
object StatusItemDefaultContentType : Function1<Any?, Any?> {
  /**
   * Every item gets null, so all items share one content type.
   */
  override operator fun invoke(item: Any?): Any? = null
}
