package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

/**
 * A MutableState view of a delegated local (`var x by remember { mutableStateOf(…) }`) for the
 * parts that take the state object: reads and writes go straight to the variable, so both sides
 * see one value.
 */
internal class LocalVarState<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = read()
        set(v) = write(v)

    override fun component1(): T = value
    override fun component2(): (T) -> Unit = write
}
