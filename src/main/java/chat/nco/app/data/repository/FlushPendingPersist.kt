package chat.nco.app.data.repository

import kotlinx.coroutines.CoroutineScope

// Final-persist task: writes the latest snapshot to disk.
internal val flushPendingPersistTask: suspend CoroutineScope.() -> Unit = {
    DemoDataRepository.performDiskPersist()
}
