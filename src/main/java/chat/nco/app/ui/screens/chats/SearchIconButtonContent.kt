/*
 * Draws the back-arrow button used during search. Tapping it runs CloseSearchHandler, which turns
 * off isSearchActive and clears searchQuery, the same two states passed in here.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon

internal class SearchIconButtonContent(
    private val isSearchActive: MutableState<Boolean>,
    private val searchQuery: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unlike the clear button, this button has no condition, so it appears whatever the query
        // holds.
        IconButton(
            onClick = remember { CloseSearchHandler(isSearchActive, searchQuery) },
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close search") }
        )
    }
}
