package chat.nco.app.ui.screens.channels

import chat.nco.app.data.models.ChatSummary

/** The name a chat shows under in the channel share list: its title. */
internal val ChatSummary.name: String get() = title
