/*
 * Renders a small down-arrow button that animates chatListState to the last message when clicked.
 * animateScrollToItem is a suspend function, so the click launches it in chatScope rather than
 * calling it directly. Whether the button is shown is not decided here; ShowJumpToLatest supplies
 * the canScrollForward check.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.nco.app.data.models.ChatMessage
import chat.nco.app.ui.theme.GapporaConnectivityCyan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * FAB para volver al último mensaje del chat.
 * Solo se visualiza cuando la lista aún puede desplazarse hacia adelante.
 */
@Composable
internal fun JumpToLatestFab(animatedVisibilityScope: AnimatedVisibilityScope, chatListState: LazyListState, chatScope: CoroutineScope, messageList: List<ChatMessage>) {
                SmallFloatingActionButton(
                                            onClick = {
                                                chatScope.launch {
                                                    // Each id is counted once, so duplicates do not push
                                                    // the index past the end. For example, five messages
                                                    // where two share an id give four unique messages
                                                    // and target index 3.
                                                    val uniqueMsgs = messageList.distinctBy { it.id }
                                                    // For an empty list, size - 1 would be -1;
                                                    // coerceAtLeast turns that into 0.
                                                    chatListState.animateScrollToItem((uniqueMsgs.size - 1).coerceAtLeast(0))
                                                }
                                            },
                                            containerColor = MaterialTheme.colorScheme.surface,
                                            contentColor = GapporaConnectivityCyan
                                        ) {
                                            // The contentDescription gives screen readers a label
                                            // for the icon-only button.
                                            Icon(
                                                Icons.Filled.KeyboardArrowDown,
                                                contentDescription = "Ir al último mensaje",
                                                modifier = Modifier.size(20.dp)
                                            )
                                        }
}
