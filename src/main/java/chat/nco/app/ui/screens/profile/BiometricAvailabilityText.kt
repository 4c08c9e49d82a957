/*
 * Extension properties turn a BiometricAvailability value into a ready flag and a status line, and
 * only AVAILABLE counts as ready.
 */
package chat.nco.app.ui.screens.profile

import chat.nco.app.data.security.LockedChatsManager.BiometricAvailability

// What the locked-chats settings screen shows for each result of checkBiometricAvailability.

internal val BiometricAvailability.isAvailable: Boolean
    get() = this == BiometricAvailability.AVAILABLE

/**
 * There is no else branch, so this compiles only while these four are the enum's only values.
 * Every case but AVAILABLE falls back to the device PIN.
 */
internal val BiometricAvailability.message: String
    get() = when (this) {
        BiometricAvailability.AVAILABLE -> "Sensor active and ready."
        BiometricAvailability.NONE_ENROLLED -> "No biometrics enrolled. Device PIN will be used instead."
        BiometricAvailability.NO_HARDWARE -> "No biometric hardware found. Device PIN will be used."
        BiometricAvailability.UNAVAILABLE -> "Biometric sensor temporarily unavailable. Device PIN will be used."
    }
