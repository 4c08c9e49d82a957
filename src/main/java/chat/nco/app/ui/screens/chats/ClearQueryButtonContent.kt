/*
 * Shows a close icon in a row only while the shared search query has non-blank text; tapping it
 * empties that query through ClearQueryHandler.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon

internal class ClearQueryButtonContent(
    private val searchQuery: MutableState<String>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Whitespace-only text counts as blank, so a query of "  " hides the button, and clearing
        // the query removes the button on the next recomposition.
        if (!searchQuery.value.isBlank()) {
            IconButton(
                onClick = remember { ClearQueryHandler(searchQuery) },
                content = { Icon(Icons.Default.Close, contentDescription = "Clear search") }
            )
        }
    }
}
