package chat.nco.app.ui.screens.status

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Each new value from these flows recomposes the screen.
 */
val statuses by statusViewModel.statuses.collectAsState()
    val myStatuses by statusViewModel.myStatuses.collectAsState()
    val mutedStatuses by statusViewModel.mutedStatuses.collectAsState()

    /**
     * Opens on username's first status. indexOfFirst gives -1 when none matches, so it falls back
     * to 0. Remembered once, so a later username change won't move it.
     */
    var currentIndex by remember { mutableStateOf(allStatuses.indexOfFirst { it.username == username }.takeIf { it >= 0 } ?: 0) }
    var isPaused by remember { mutableStateOf(false) }
    var showViewersSheet by remember { mutableStateOf(false) }
    var viewersList by remember { mutableStateOf<List<chat.nco.app.data.net.ServerStatusViewer>>(listOf()) }
    var isLoadingViewers by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showReplyInput by remember { mutableStateOf(false) }
    var replyText by remember { mutableStateOf("") }
    var showOptionsMenu by remember { mutableStateOf(false) }
