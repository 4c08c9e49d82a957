/*
 * Checks two startup promises of NcoApplication under Robolectric. Its crash handler must write a
 * report to disk before it hands the crash on. Startup must still work when only plain fallback
 * preferences can be used.
 */
package chat.nco.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import chat.nco.app.data.net.CallManager
import chat.nco.app.data.repository.DemoDataRepository
import chat.nco.app.data.security.SecureStorageManager
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NcoApplicationTest {
    private val app = ApplicationProvider.getApplicationContext<NcoApplication>()

    @Test
    fun crashIsWrittenToDiskBeforeThePlatformHandlerRuns() {
        // Kept so the finally block can put back the default handler the test run had.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val report = File(app.filesDir, "last_crash.txt")
        // Written from inside the fake platform handler, so it shows whether the report already
        // existed at the moment of hand-off.
        var seenByPlatform: String? = null
        try {
            // Stands in for the platform handler; onCreate chains the crash reporter in front of it.
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> seenByPlatform = report.takeIf { it.exists() }?.readText() }
            app.onCreate()
            // The handler read here is the one onCreate installed in front of the fake.
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        assertTrue(seenByPlatform!!.contains("Thread: ${Thread.currentThread().name}"))
        assertTrue(seenByPlatform!!.contains("IllegalStateException: boom"))
    }

    @Test
    fun startupRunsOnPlainPreferencesWhenTheKeystoreIsMissing() {
        // NcoApplication swallows startup failures, so the two steps are run here directly.
        DemoDataRepository.initialize(app)
        CallManager.init(app)
        val fallback = app.getSharedPreferences(SecureStorageManager.FALLBACK_PREFS_NAME, Context.MODE_PRIVATE)
        // The user id is expected in the fallback preferences file, generated with the usr_
        // prefix.
        assertTrue(fallback.getString("gappora_user_id", "")!!.startsWith("usr_"))
    }
}
