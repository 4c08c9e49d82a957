package chat.nco.app.data.repository

import chat.nco.app.data.models.ChatSummary

// Pinned chats first (newest pin first), then by latest message, then by id.
internal fun compareChats(a: ChatSummary, b: ChatSummary): Int {
    if (a.isPinned != b.isPinned) return if (a.isPinned) -1 else 1
    // Both pinned with different pin times: the later pin sorts first.
    if (a.isPinned && b.isPinned && a.pinTimestamp != b.pinTimestamp) return b.pinTimestamp.compareTo(a.pinTimestamp)
    if (a.lastMessageTimestamp != b.lastMessageTimestamp) return b.lastMessageTimestamp.compareTo(a.lastMessageTimestamp)
    // The id tie-break keeps the order stable when all else is equal.
    return a.id.compareTo(b.id)
}
