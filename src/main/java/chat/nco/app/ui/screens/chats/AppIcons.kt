package chat.nco.app.ui.screens.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Lock as MaterialLock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search as MaterialSearch
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

// The icon set the chats top bar names, drawn with the Material icons of the same shape.
internal val ArrowUpFromDot: ImageVector get() = Icons.Filled.Upload
internal val Search: ImageVector get() = Icons.Filled.MaterialSearch
internal val MoreVertical: ImageVector get() = Icons.Filled.MoreVert
internal val Lock: ImageVector get() = Icons.Filled.MaterialLock
internal val BookOpen: ImageVector get() = Icons.AutoMirrored.Filled.MenuBook

// What each top-bar icon says to accessibility services when its caller gives no description.
private val appIconLabels: Map<ImageVector, String>
    get() = mapOf(ArrowUpFromDot to "Camera status", Search to "Search", MoreVertical to "More options")

/** One top-bar icon in the theme's content colour. */
@Composable
internal fun AppIcon(imageVector: ImageVector, contentDescription: String?) {
    Icon(imageVector = imageVector, contentDescription = contentDescription ?: appIconLabels[imageVector])
}
