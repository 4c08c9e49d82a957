/*
 * Holds the fixed emoji, sticker and GIF lists that EmojiAndStickerDrawer reads when it composes;
 * as top-level values they are built once.
 */
package chat.nco.app.ui.components

// The emoji, sticker and GIF catalogue the drawer lists. Sticker and GIF categories refer to
// StickerCategory ids; "all" shows every item.

val emojiCategories = listOf(
    StickerCategory("smileys", "😀 Smileys"),
    StickerCategory("gestures", "👍 Gestures"),
    StickerCategory("hearts", "❤️ Hearts"),
    StickerCategory("india", "🇮🇳 Desi"),
)

/**
 * Keys match the ids of emojiCategories one for one; the drawer looks emoji up by the selected id,
 * and an id missing here shows an empty grid.
 */
val emojisByCategory = mapOf(
    "smileys" to listOf("😀", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😴", "😢", "😡", "🥳", "😇", "🙃", "😅", "🤗"),
    "gestures" to listOf("👍", "👎", "👏", "🙏", "👋", "🤝", "✌️", "👌", "💪", "🤞", "☝️", "🙌"),
    "hearts" to listOf("❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "💔", "💕", "💖", "💯"),
    "india" to listOf("🇮🇳", "🪔", "🛺", "🍛", "☕", "🏏", "🪁", "🎉", "🌶️", "🥭", "🐘", "🕉️"),
)

/**
 * "all" must stay first in this list: the drawer starts on the first entry, and its filter treats
 * "all" as matching every sticker, while no sticker uses that id itself.
 */
val stickerCategories = listOf(
    StickerCategory("all", "All"),
    StickerCategory("greetings", "Greetings"),
    StickerCategory("festivals", "Festivals"),
    StickerCategory("moods", "Moods"),
)

/**
 * Ids must stay unique because the sticker grid uses them as lazy item keys, and each entry's
 * category must be one of the chip ids above for it to appear under that chip.
 */
val desiStickers = listOf(
    DesiSticker("st_namaste", "🙏", "Namaste", "Swagat hai", "greetings", "Greetings", "#FF9933", "#FFB347"),
    DesiSticker("st_suprabhat", "🌅", "Suprabhat", "Good morning", "greetings", "Greetings", "#F59E0B", "#FDE68A"),
    DesiSticker("st_shubhratri", "🌙", "Shubh Ratri", "Good night", "greetings", "Greetings", "#1E3A8A", "#6366F1"),
    DesiSticker("st_dhanyavaad", "💐", "Dhanyavaad", "Thank you", "greetings", "Greetings", "#059669", "#34D399"),
    DesiSticker("st_diwali", "🪔", "Happy Diwali", "Shubh Deepavali", "festivals", "Festivals", "#B45309", "#FBBF24"),
    DesiSticker("st_holi", "🎨", "Happy Holi", "Bura na mano", "festivals", "Festivals", "#DB2777", "#8B5CF6"),
    DesiSticker("st_eid", "🌙", "Eid Mubarak", "Khushiyan mubarak", "festivals", "Festivals", "#047857", "#10B981"),
    DesiSticker("st_pongal", "🍚", "Happy Pongal", "Pongalo pongal", "festivals", "Festivals", "#EA580C", "#FACC15"),
    DesiSticker("st_chai", "☕", "Chai Peelo", "Break time", "moods", "Moods", "#78350F", "#D97706"),
    DesiSticker("st_jugaad", "🛠️", "Jugaad", "Ho jayega", "moods", "Moods", "#0A84FF", "#00C6FF"),
    DesiSticker("st_mast", "😎", "Ekdum Mast", "Sab badhiya", "moods", "Moods", "#7A3CFF", "#0A84FF"),
    DesiSticker("st_arrey", "🤦", "Arrey Yaar", "Kya kar rahe ho", "moods", "Moods", "#DC2626", "#F97316"),
)

/**
 * All of these show at once in the GIF tab. Ids are grid keys and must be unique, and a hex colour
 * that parseColor cannot read falls back to GapporaCommBlue.
 */
val desiGifs = listOf(
    DesiGifItem("gif_dance", "Bhangra Dance", "celebration", "💃", "#DB2777"),
    DesiGifItem("gif_cricket", "Sixer!", "sports", "🏏", "#059669"),
    DesiGifItem("gif_fireworks", "Fireworks", "celebration", "🎆", "#1E3A8A"),
    DesiGifItem("gif_laugh", "Hasi Rok Nahi Paa Raha", "reaction", "🤣", "#F59E0B"),
    DesiGifItem("gif_clap", "Taaliyan", "reaction", "👏", "#0A84FF"),
    DesiGifItem("gif_chai", "Cutting Chai", "reaction", "☕", "#78350F"),
)
