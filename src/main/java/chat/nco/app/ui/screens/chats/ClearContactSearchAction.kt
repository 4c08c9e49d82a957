package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

class ClearContactSearchAction(
    private val contactSearchQuery: MutableState<String>
) : () -> Unit {
            /**
             * An empty query is blank, so clearing it also removes this button from
             * ContactSearchClearButton.
             */
            override fun invoke() {
        contactSearchQuery.value = ""
    }
}
