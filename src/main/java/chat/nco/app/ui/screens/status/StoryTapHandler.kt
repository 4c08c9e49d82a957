package chat.nco.app.ui.screens.status

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import chat.nco.app.data.models.UserStatusStory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tap router for the story viewer: on the left 35% of the screen go back
 * (or snap the progress back to 0 if already at the first story), elsewhere
 * advance to the next story (or close the viewer after the last). Progress
 * resets are suspending, so each branch launches a coroutine on [viewerScope].
 */
internal class StoryTapHandler(
    private val pointerScope: PointerInputScope,
    private val viewerScope: CoroutineScope,
    private val authorStories: List<UserStatusStory>,
    private val onClose: () -> Unit,
    private val currentIndex: MutableState<Int>,
    private val progress: Animatable<Float, AnimationVector1D>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val w = pointerScope.size.width
        // Taps left of 35% of the width go back; with a width of 1000 px, x < 350 counts as back.
        // Offset and size are both in pixels.
        if (offset.x < w * 0.35f) {
            // The index never drops below 0; at the first story only the progress restarts.
            if (currentIndex.value > 0) {
                currentIndex.value--
                viewerScope.launch { progress.snapTo(0f) }
            }
            else viewerScope.launch { progress.snapTo(0f) }
        } else {
            // With an empty list, size - 1 is -1, so any right-side tap closes the viewer.
            if (currentIndex.value < authorStories.size - 1) {
                currentIndex.value++
                viewerScope.launch { progress.snapTo(0f) }
            }
            else onClose()
        }
    }
}
