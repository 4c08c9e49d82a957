/*
 * Ties an executor's lifetime to a Compose effect, so disposing the effect shuts the executor
 * down.
 */
package chat.nco.app.ui.screens.calls

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService

internal class ExecutorDisposable(private val executor: ExecutorService) : DisposableEffectResult {
    override fun dispose() { executor.shutdown() }
}
