/*
 * Returns null as the key for any item it is given.
 */
package chat.nco.app.ui.screens.status

object NullItemKey : kotlin.Function1<kotlin.Any?, kotlin.Nothing?> {
  public override fun invoke(it: kotlin.Any?): kotlin.Nothing? = null
}
