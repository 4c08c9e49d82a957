/*
 * Enumerates the selectable app themes, each pairing a short display label with a one-line
 * description for presentation.
 */
package chat.nco.app.data.models

// Theme mode enumeration
enum class AppThemeMode(val displayName: String, val description: String) {
    /**
     * Several labels contain Devanagari text, which the rendering font must cover.
     */
    EMERALD_DARK("Gappora Ocean (डार्क)", "Gappora Signature Navy & Oceanic Blue"),
    PURE_BLACK_AMOLED("Pure Black (AMOLED)", "Pitch black for OLED battery saving"),
    MIDNIGHT_NAVY("Midnight Navy (नेवी)", "Deep ocean blue with starlight tones"),
    LIGHT_FOREST("Clean Light (लाइट)", "Crisp clean daylight mode"),
    SEPIA_WARM("Chai & Sand (वार्म सेपिया)", "Warm Indian terracotta and sand palette")
}
