/*
 * Checks LockedChatsManager's app password. Each test starts from an emptied preferences file and
 * a locked folder with the password set. The second argument of verifyAppPassword serves as the
 * clock in milliseconds, so lockouts can be traced without waiting. Results are Success, Failed
 * with the tries left, or LockedOut with the seconds left.
 */
package chat.nco.app.data.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.security.LockedChatsManager.PasswordVerificationResult.Failed
import chat.nco.app.data.security.LockedChatsManager.PasswordVerificationResult.LockedOut
import chat.nco.app.data.security.LockedChatsManager.PasswordVerificationResult.Success
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockedChatsManagerTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("locked_chats_test", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // commit writes at once, so no state from an earlier test remains when the manager reads
        // the file.
        prefs.edit().clear().commit()
        LockedChatsManager.initializeWithPreferences(prefs)
        LockedChatsManager.lockFolder()
        LockedChatsManager.setAppPassword("chai@4pm")
    }

    @Test
    fun theRightPasswordUnlocksAndAWrongOneCountsDown() {
        // One wrong try leaves four of five.
        assertEquals(Failed(4), LockedChatsManager.verifyAppPassword("coffee", 1_000))
        assertFalse(LockedChatsManager.isFolderUnlocked.value)

        assertEquals(Success, LockedChatsManager.verifyAppPassword("chai@4pm", 2_000))
        assertTrue(LockedChatsManager.isFolderUnlocked.value)
        assertEquals(0, LockedChatsManager.failedAttempts.value)
    }

    @Test
    fun fiveFailuresLockOutEvenTheRightPasswordAcrossARestartAndLongerAfterTheNext() {
        repeat(4) { LockedChatsManager.verifyAppPassword("coffee", 0) }
        // The fifth failure, at 10 000 ms, starts a 30 second lockout that ends at 40 000 ms.
        assertEquals(LockedOut(30), LockedChatsManager.verifyAppPassword("coffee", 10_000))

        // Re-reading the same file acts as a restart; the lockout must survive it.
        LockedChatsManager.initializeWithPreferences(prefs)
        // At 20 000 ms, 20 seconds remain, and even the right password is refused.
        assertEquals(LockedOut(20), LockedChatsManager.verifyAppPassword("chai@4pm", 20_000))

        // At 40 000 ms the lockout is over, but one more failure locks for 60 seconds, until 100
        // 000 ms.
        assertEquals(LockedOut(60), LockedChatsManager.verifyAppPassword("coffee", 40_000))
        assertEquals(Success, LockedChatsManager.verifyAppPassword("chai@4pm", 100_000))
    }

    @Test
    fun resetRemovesThePasswordTheModeAndEveryChatLock() {
        LockedChatsManager.setAuthMode(LockedChatsManager.AUTH_MODE_APP_PASSWORD)
        DemoDataRepository.toggleLockChat("conv-locked")
        assertTrue(DemoDataRepository.isChatLocked("conv-locked"))

        LockedChatsManager.resetAppPasswordAndRemoveLocks()

        assertFalse(LockedChatsManager.isPasswordSet.value)
        assertEquals(LockedChatsManager.AUTH_MODE_DEVICE, LockedChatsManager.authMode.value)
        // With no password left, a check fails with no tries remaining.
        assertEquals(Failed(0), LockedChatsManager.verifyAppPassword("chai@4pm"))
        assertFalse(DemoDataRepository.isChatLocked("conv-locked"))
    }
}
