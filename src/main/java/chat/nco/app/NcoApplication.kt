package chat.nco.app

import android.app.Application
import android.os.Build
import android.util.Log
import chat.nco.app.data.repository.DemoDataRepository
import java.io.File

/**
 * Application class for NCO Chat. Installs an uncaught-exception handler that
 * writes crash reports to disk before handing off to the previous handler.
 */
class NcoApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Write crash reports to disk, then chain to the previously installed handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Installed before any other startup step, so a crash during the initialization below is
        // also written to disk.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val report = buildString {
                    appendLine("Thread: ${thread.name}")
                    appendLine("Android ${Build.VERSION.SDK_INT}")
                    // The stack trace is capped at 6000 characters, and writeText overwrites the
                    // file, so only the most recent crash is kept.
                    append(Log.getStackTraceString(throwable).take(6000))
                }
                File(filesDir, "last_crash.txt").writeText(report)
            } catch (_: Exception) { /* never let crash reporting itself crash */ }
            // Chaining keeps the platform's normal crash handling; if no handler existed before,
            // nothing runs after the report is written.
            previous?.uncaughtException(thread, throwable)
        }

        // StrictMode in debuggable builds only — surfaces accidental main-thread network work.
        val isDebug = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebug) {
            try {
                android.os.StrictMode.setThreadPolicy(
                    android.os.StrictMode.ThreadPolicy.Builder()
                        .detectNetwork().penaltyLog().build()
                )
            } catch (_: Throwable) { /* never crash while setting the policy */ }
        }
        
        // Initialize the demo data repository and the call manager on startup.
        try {
            DemoDataRepository.initialize(this)
            
            // Runs only if DemoDataRepository.initialize returned normally; a failure in either
            // step is logged and startup continues.
            chat.nco.app.data.net.CallManager.init(this)
            
            android.util.Log.i("NCO", "NCO Mobile Application initialized with Hardware StrongBox HSM binding & Preferences loaded.")
        } catch (e: Throwable) {
            android.util.Log.e("NCO", "Critical failure during DemoDataRepository initialization: ${e.message}", e)
        }
    }
}
