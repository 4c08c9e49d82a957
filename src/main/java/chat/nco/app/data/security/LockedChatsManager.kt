package chat.nco.app.data.security

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import chat.nco.app.data.repository.DemoDataRepository
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LockedChatsManager {

    // Service / Auth Modes
    const val AUTH_MODE_DEVICE = "device"
    const val AUTH_MODE_APP_PASSWORD = "app_password"

    // Auto Re-lock Timeouts (in Milliseconds)
    const val TIMEOUT_IMMEDIATELY = 0L
    const val TIMEOUT_1_MIN = 60000L
    const val TIMEOUT_5_MIN = 300000L

    // 1. Reactive Runtime StateFlows
    private val _isFolderUnlocked = MutableStateFlow(false)
    val isFolderUnlocked: StateFlow<Boolean> = _isFolderUnlocked.asStateFlow()

    /**
     * Device mode is the default until initialize reads stored preferences.
     */
    private val _authMode = MutableStateFlow(AUTH_MODE_DEVICE)
    val authMode: StateFlow<String> = _authMode.asStateFlow()

    private val _lockTimeoutMs = MutableStateFlow(TIMEOUT_IMMEDIATELY)
    val lockTimeoutMs: StateFlow<Long> = _lockTimeoutMs.asStateFlow()

    /**
     * 0 means no unlock session. lockFolder always restores it.
     */
    var lastUnlockTimeMs = 0L
        private set

    private var sharedPrefs: SharedPreferences? = null

    // 2. Reactive App-Level Password/Lockout StateFlows
    private val _isPasswordSet = MutableStateFlow(false)
    val isPasswordSet: StateFlow<Boolean> = _isPasswordSet.asStateFlow()

    private val _failedAttempts = MutableStateFlow(0)
    val failedAttempts: StateFlow<Int> = _failedAttempts.asStateFlow()

    private val _lockoutUntilMs = MutableStateFlow(0L)
    val lockoutUntilMs: StateFlow<Long> = _lockoutUntilMs.asStateFlow()

    // SharedPreferences Keys for Vault Configuration
    private const val PREF_AUTH_MODE = "locked_chats_auth_mode"
    private const val PREF_LOCK_TIMEOUT = "locked_chats_auto_relock_timeout"
    private const val PREF_PASSWORD_SALT = "locked_chats_password_salt"
    private const val PREF_PASSWORD_HASH = "locked_chats_password_hash"
    private const val PREF_FAILED_ATTEMPTS = "locked_chats_failed_attempts"
    private const val PREF_LOCKOUT_UNTIL = "locked_chats_lockout_until"

    /**
     * Initialize from context (loads stored config preferences)
     */
    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences("gappora_locked_chats_vault", Context.MODE_PRIVATE)
        initializeWithPreferences(prefs)
    }

    /**
     * Initialize directly with a given SharedPreferences instance.
     */
    fun initializeWithPreferences(sp: SharedPreferences) {
        sharedPrefs = sp
        _authMode.value = sp.getString(PREF_AUTH_MODE, AUTH_MODE_DEVICE) ?: AUTH_MODE_DEVICE
        _lockTimeoutMs.value = sp.getLong(PREF_LOCK_TIMEOUT, TIMEOUT_IMMEDIATELY)

        val storedHash = sp.getString(PREF_PASSWORD_HASH, null)
        // Only the hash decides this flag, but verifyAppPassword also needs the salt.
        _isPasswordSet.value = !storedHash.isNullOrBlank()
        _failedAttempts.value = sp.getInt(PREF_FAILED_ATTEMPTS, 0)
        _lockoutUntilMs.value = sp.getLong(PREF_LOCKOUT_UNTIL, 0L)
    }

    /**
     * Set preferred Authentication Mode (AUTH_MODE_DEVICE or AUTH_MODE_APP_PASSWORD)
     */
    fun setAuthMode(mode: String) {
        _authMode.value = mode
        sharedPrefs?.edit()?.putString(PREF_AUTH_MODE, mode)?.apply()
    }

    /**
     * Set auto re-lock timeout window in milliseconds (TIMEOUT_IMMEDIATELY, TIMEOUT_1_MIN, TIMEOUT_5_MIN)
     */
    fun setLockTimeout(timeoutMs: Long) {
        _lockTimeoutMs.value = timeoutMs
        sharedPrefs?.edit()?.putLong(PREF_LOCK_TIMEOUT, timeoutMs)?.apply()
    }

    /**
     * Unlocks the folder and resets the last active timer window
     */
    fun unlockFolder(nowMs: Long = System.currentTimeMillis()) {
        _isFolderUnlocked.value = true
        lastUnlockTimeMs = nowMs
    }

    /**
     * Instantly locks the folder, hiding private "Locked" chats list
     */
    fun lockFolder() {
        _isFolderUnlocked.value = false
        lastUnlockTimeMs = 0L
    }

    /**
     * Called when the entire app is backgrounded or minimized,
     * guaranteeing the folder is re-locked instantly.
     */
    fun onAppBackgrounded() {
        lockFolder()
    }

    /**
     * Checks if the current unlock session has expired under the given idle timeout.
     * Returns true if the folder is locked (already locked, or expired and relocked).
     */
    fun checkAutoRelock(currentTimeMs: Long = System.currentTimeMillis()): Boolean {
        // An already locked folder reports true without changing any state.
        if (!_isFolderUnlocked.value) return true

        val timeoutMs = _lockTimeoutMs.value
        // This branch relocks on every check, even when the clock reads earlier than
        // lastUnlockTimeMs. The diff test below would not catch that case.
        if (timeoutMs == TIMEOUT_IMMEDIATELY) {
            lockFolder()
            return true
        }

        // The timer counts from unlock, not from last activity. Example: unlocked at 1_000 with
        // TIMEOUT_1_MIN, a check at 61_000 gives diff 60_000 and relocks, while 60_999 stays
        // unlocked.
        val diff = currentTimeMs - lastUnlockTimeMs
        if (diff >= timeoutMs) {
            lockFolder()
            return true
        }

        return false
    }

    /**
     * Calculates the lockout timeout period (in seconds) based on failed attempts.
     * - 5 failed attempts: 30 seconds lockout
     * - 6 failed attempts: 1 minute lockout
     * - 7 or more failed attempts: 5 minutes lockout
     */
    fun calculateLockoutSeconds(failedAttempts: Int): Long {
        return when {
            // The >= 7 case is tested first, so every count above 7 stays capped at 300.
            failedAttempts >= 7 -> 300L // cap at 5 mins for further retries
            failedAttempts == 6 -> 60L   // 1 min
            failedAttempts == 5 -> 30L   // 30 secs
            else -> 0L                          // no cooldown lockout before 5 attempts
        }
    }

    /**
     * Hashes the password with the given salt using PBKDF2WithHmacSHA256.
     */
    fun hashPassword(password: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_LENGTH_BITS)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return factory.generateSecret(spec).encoded
    }

    /**
     * Sets the app-level password by generating a secure random salt, hashing, and storing.
     */
    fun setAppPassword(password: String) {
        // Before initialize nothing is stored and isPasswordSet stays false.
        val prefs = sharedPrefs ?: return
        val salt = ByteArray(SALT_LENGTH_BYTES)
        // A fresh salt on each call means the same password stores a different hash each time.
        // Salt and hash are replaced together in one edit.
        SecureRandom().nextBytes(salt)
        val hashBytes = hashPassword(password, salt)

        val saltBase64 = Base64.getEncoder().encodeToString(salt)
        val hashBase64 = Base64.getEncoder().encodeToString(hashBytes)

        // Counters are reset with the new password so it does not inherit a pending lockout.
        prefs.edit()
            .putString(PREF_PASSWORD_SALT, saltBase64)
            .putString(PREF_PASSWORD_HASH, hashBase64)
            .putInt(PREF_FAILED_ATTEMPTS, 0)
            .putLong(PREF_LOCKOUT_UNTIL, 0L)
            .apply()

        _isPasswordSet.value = true
        _failedAttempts.value = 0
        _lockoutUntilMs.value = 0L
    }

    /**
     * Result of a password attempt:
     * - Success: if correct, resets counters, unlocks folder, and updates last active timestamp.
     * - LockedOut: if in cooldown window.
     * - Failed: if invalid attempt, incrementing counter; cooldowns apply from 5 attempts on.
     */
    sealed class PasswordVerificationResult {
        object Success : PasswordVerificationResult()
        data class Failed(val remainingAttemptsBeforeLockout: Int) : PasswordVerificationResult()
        data class LockedOut(val remainingSeconds: Long) : PasswordVerificationResult()
    }

    fun verifyAppPassword(password: String, currentTimeMs: Long = System.currentTimeMillis()): PasswordVerificationResult {
        // Missing preferences, a missing hash or salt, or undecodable Base64 all report Failed(0)
        // without touching the failure count.
        val prefs = sharedPrefs ?: return PasswordVerificationResult.Failed(0)

        // 1. Check if locked out
        val lockoutUntil = _lockoutUntilMs.value
        // The lockout is checked before any hashing, so attempts inside the cooldown cost no
        // PBKDF2 run and never raise the failure count.
        if (currentTimeMs < lockoutUntil) {
            // Integer division truncates, so the reported wait is kept at one second or more until
            // the window really ends. Example: lockout until 10_500, now 10_000, so 500 / 1000 =
            // 0, reported as 1.
            val secondsLeft = ((lockoutUntil - currentTimeMs) / 1000L).coerceAtLeast(1L)
            return PasswordVerificationResult.LockedOut(secondsLeft)
        }

        // 2. Fetch storage parameters
        val storedHashBase64 = prefs.getString(PREF_PASSWORD_HASH, null)
        val storedSaltBase64 = prefs.getString(PREF_PASSWORD_SALT, null)
        if (storedHashBase64.isNullOrBlank() || storedSaltBase64.isNullOrBlank()) {
            return PasswordVerificationResult.Failed(0)
        }

        val saltBytes = try {
            Base64.getDecoder().decode(storedSaltBase64)
        } catch (e: Exception) {
            return PasswordVerificationResult.Failed(0)
        }

        // 3. Hash attempt and verify
        val computedAttemptHash = hashPassword(password, saltBytes)
        val storedHashBytes = try {
            Base64.getDecoder().decode(storedHashBase64)
        } catch (e: Exception) {
            return PasswordVerificationResult.Failed(0)
        }

        // Secure byte-buffer equality check
        val isCorrect = MessageDigest.isEqual(computedAttemptHash, storedHashBytes)

        if (isCorrect) {
            // Reset failures, unlock folder, and start session timestamp
            _failedAttempts.value = 0
            _lockoutUntilMs.value = 0L
            // Cleared counters are persisted so initializeWithPreferences does not restore an old
            // lockout after restart.
            prefs.edit()
                .putInt(PREF_FAILED_ATTEMPTS, 0)
                .putLong(PREF_LOCKOUT_UNTIL, 0L)
                .apply()
            // The session timer starts at the attempt's own timestamp, the same clock used for the
            // lockout.
            unlockFolder(currentTimeMs)
            return PasswordVerificationResult.Success
        } else {
            // Verification failed, increment attempt count
            val newFailed = _failedAttempts.value + 1
            _failedAttempts.value = newFailed
            // The count is persisted on every failure, so restarting the app does not undo
            // progress toward a cooldown.
            prefs.edit().putInt(PREF_FAILED_ATTEMPTS, newFailed).apply()

            // Evaluate lockout cooldown
            val cooldownSeconds = calculateLockoutSeconds(newFailed)
            if (cooldownSeconds > 0) {
                // Example: a 6th failure at 1_000_000 gives 60 s, so the lockout lasts until
                // 1_060_000.
                val newLockoutUntil = currentTimeMs + (cooldownSeconds * 1000L)
                _lockoutUntilMs.value = newLockoutUntil
                prefs.edit().putLong(PREF_LOCKOUT_UNTIL, newLockoutUntil).apply()
                return PasswordVerificationResult.LockedOut(cooldownSeconds)
            } else {
                // Only counts 1 to 4 reach here, since cooldowns start at 5. Example: a 3rd
                // failure leaves 2 attempts.
                val attemptsLeft = (5 - newFailed).coerceAtLeast(0)
                return PasswordVerificationResult.Failed(attemptsLeft)
            }
        }
    }

    /**
     * Fully wipes Locked Chats app password hash from storage,
     * clears failed attempts, destroys cooldown locks,
     * locks the folder, and resets auth mode to AUTH_MODE_DEVICE.
     */
    fun resetAppPasswordAndRemoveLocks() {
        val prefs = sharedPrefs ?: return
        prefs.edit()
            .remove(PREF_PASSWORD_SALT)
            .remove(PREF_PASSWORD_HASH)
            .putInt(PREF_FAILED_ATTEMPTS, 0)
            .putLong(PREF_LOCKOUT_UNTIL, 0L)
            .putString(PREF_AUTH_MODE, AUTH_MODE_DEVICE)
            .apply()

        _isPasswordSet.value = false
        _failedAttempts.value = 0
        _lockoutUntilMs.value = 0L
        _authMode.value = AUTH_MODE_DEVICE

        // Remove all locked chat records
        DemoDataRepository.clearAllLockedChats()
        lockFolder()
    }

    enum class BiometricAvailability {
        AVAILABLE,
        NONE_ENROLLED,
        NO_HARDWARE,
        UNAVAILABLE
    }

    /**
     * Safe runtime check of fingerprint / biometric availability that catches any exceptions
     * (such as a missing Androidx Biometric library).
     */
    fun checkBiometricAvailability(context: Context): BiometricAvailability {
        return try {
            val manager = BiometricManager.from(context)
            // DEVICE_CREDENTIAL lets a screen lock PIN, pattern or password count, so a device
            // with no enrolled biometrics can still report AVAILABLE. Keep this set equal to the
            // one in promptBiometric.
            val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or 
                                 BiometricManager.Authenticators.DEVICE_CREDENTIAL
            when (manager.canAuthenticate(authenticators)) {
                BiometricManager.BIOMETRIC_SUCCESS -> BiometricAvailability.AVAILABLE
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricAvailability.NONE_ENROLLED
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> BiometricAvailability.NO_HARDWARE
                else -> BiometricAvailability.UNAVAILABLE
            }
        } catch (_: Throwable) {
            // Safe fallback if androidx.biometric is not configured or missing
            BiometricAvailability.UNAVAILABLE
        }
    }

    /**
     * Runtime biometric prompt helper.
     * Safely wraps the BiometricPrompt to be non-crashing and cancellation-friendly.
     */
    fun promptBiometric(
        activity: FragmentActivity,
        title: String = "Locked Chats (सुरक्षित चैट)",
        subtitle: String = "Verify identity with fingerprint, face, or phone PIN/password",
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            val executor = ContextCompat.getMainExecutor(activity)
            val biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // A biometric unlock uses the same session timer as the app password.
                    unlockFolder()
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    when (errorCode) {
                        // Both ways of dismissing map to the fixed string "Cancelled", so callers
                        // can tell the user closing the prompt from a real error.
                        BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                            onError("Cancelled")
                        }
                        else -> {
                            onError(errString.toString())
                        }
                    }
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    // Fingerprint didn't match, let the user retry. Keep prompt open.
                }
            })

            // No negative button text is set. BiometricPrompt rejects one when DEVICE_CREDENTIAL
            // is allowed.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or 
                                         BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build()

            biometricPrompt.authenticate(promptInfo)
        } catch (t: Throwable) {
            // Any failure building or showing the prompt is passed to onError instead of being
            // thrown.
            onError(t.message ?: "Biometric prompt failed")
        }
    }

    /**
     * Locked Chat Notification Helper.
     */
    data class NotificationDisplay(
        val title: String,
        val body: String,
        val isConfidential: Boolean
    )

    /**
     * Generates the notification payload title/content. 
     * If chat is locked, shows a generic title/body without sender or actual message.
     */
    fun getNotificationDisplay(
        conversationId: String,
        senderName: String,
        messageText: String,
        isChatLocked: Boolean = false
    ): NotificationDisplay {
        /**
         * The repository can only add a lock. A caller passing true always gets the generic
         * notification.
         */
        val isActuallyLocked = isChatLocked || DemoDataRepository.isChatLocked(conversationId)
        return if (isActuallyLocked) {
            // Sender and message text are left out entirely when the chat is locked.
            NotificationDisplay(
                title = "Gappora",
                body = "New message (नया संदेश)",
                isConfidential = true
            )
        } else {
            NotificationDisplay(
                title = senderName,
                body = messageText,
                isConfidential = false
            )
        }
    }

    /**
     * Set screen security protection on an Activity window.
     * Prevents screenshots and screen recordings when active.
     */
    fun setScreenSecurity(activity: Activity?, secure: Boolean) {
        // A null activity is a no-op.
        if (activity == null) return
        try {
            if (secure) {
                // Using FLAG_SECURE as both value and mask changes only that flag and leaves the
                // window's other flags as they were.
                activity.window.setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SECURE,
                    android.view.WindowManager.LayoutParams.FLAG_SECURE
                )
            } else {
                activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            }
        } catch (_: Throwable) {
            // Safe failure fallback
        }
    }

    // Configurable PBKDF2 settings
    const val PBKDF2_ITERATIONS = 100000
    const val KEY_LENGTH_BITS = 256
    const val SALT_LENGTH_BYTES = 16
}
