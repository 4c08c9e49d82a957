/*
 * Defines top-level Compose Color constants, grouped into brand, dark-theme, chat bubble, accent
 * and corporate palettes. Each value is a 32-bit ARGB literal whose leading FF alpha byte makes it
 * fully opaque.
 */
package chat.nco.app.ui.theme

import androidx.compose.ui.graphics.Color

// === Core Brand — Emerald accent on Slate backgrounds ===
val EmeraldPrimary = Color(0xFF059669)
val EmeraldDark = Color(0xFF047857)
val EmeraldLight = Color(0xFF10B981)
val EmeraldContainer = Color(0xFFD1FAE5)
val OnEmeraldContainer = Color(0xFF064E3B)

// === Dark Theme Foundations ===
val SlateBackground = Color(0xFF0B131E)
val SlateSurface = Color(0xFF131F2E)
val SlateSurfaceVariant = Color(0xFF1B2A3D)
val SlateTextPrimary = Color(0xFFF1F5F9)
val SlateTextSecondary = Color(0xFF94A3B8)
val SlateDivider = Color(0xFF243346)

// === Chat Bubbles ===
val BubbleSent = Color(0xFF065F46)
val BubbleReceived = Color(0xFF1E293B)

// === Accent Colors ===
val AccentAmber = Color(0xFFF59E0B)
val AccentRed = Color(0xFFEF4444)
val VerifiedBlue = Color(0xFF38BDF8)
val Saffron = Color(0xFFFF9933)
val Accent700Sunset = Color(0xFFC2410C)
/**
 * Has the same value as GapporaPrimaryNavy below, but it is a separate constant, so editing one
 * leaves the other unchanged.
 */
val DarkBlueTitle = Color(0xFF0B2464)
// === Corporate Brand ===
val GapporaPrimaryNavy = Color(0xFF0B2464)
val GapporaCommBlue = Color(0xFF0A84FF)
val GapporaInnovationPurple = Color(0xFF7A3CFF)
val GapporaConnectivityCyan = Color(0xFF00C6FF)
val GapporaMainText = Color(0xFF071633)
val GapporaLightBackground = Color(0xFFF4F7FC)
val GapporaLightSurface = Color(0xFFFFFFFF)
val GapporaLightSurfaceVariant = Color(0xFFEDF2F9)
/**
 * Has the same value as GapporaCommBlue, but it is declared on its own, so the two can drift apart
 * if edited.
 */
val GapporaBubbleSent = Color(0xFF0A84FF)
/**
 * Has the same value as BubbleReceived, so received bubbles look the same in both palettes until
 * either one is changed.
 */
val GapporaBubbleReceived = Color(0xFF1E293B)
val GapporaEcoGreen = Color(0xFF16A34A)
val NcoGold = Color(0xFFD4A017)
