package chat.nco.app.data.repository

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Resolves a best-effort device location. Never prompts for permission and degrades to null whenever
 * permission is denied, no provider is enabled, or no fix is available.
 */
object LocationHelper {
  /** True when either fine or coarse location is currently granted. */
  fun hasPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED

  @SuppressLint("MissingPermission") // permission is checked via hasPermission() below
  fun current(context: Context, onResult: (Location?) -> Unit) {
    if (!hasPermission(context)) {
      onResult(null)
      return
    }
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    if (lm == null) {
      onResult(null)
      return
    }
    val enabledProviders =
      listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter {
        // A provider that throws when queried counts as disabled.
        try {
          lm.isProviderEnabled(it)
        } catch (_: Exception) {
          false
        }
      }
    if (enabledProviders.isEmpty()) {
      onResult(null)
      return
    }
    // The newest last-known fix from an enabled provider is the fallback result.
    val fallback =
      enabledProviders
        .mapNotNull {
          // Providers that throw or have no fix are skipped, so the fallback is null when none has
          // one.
          try {
            lm.getLastKnownLocation(it)
          } catch (_: Exception) {
            null
          }
        }
        .maxByOrNull { it.time }
    // Below API 30 no fresh fix is requested; the caller gets only the newest last-known fix, or
    // null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      onResult(fallback)
      return
    }
    // API 30+ has the one-shot getCurrentLocation; guard it with a timeout and fall back to the
    // last-known fix on timeout or error. onResult is delivered at most once.
    var done = false
    val cancellation = CancellationSignal()
    val timeout =
      Thread {
        try {
          Thread.sleep(8_000)
        } catch (_: InterruptedException) {
          // An interrupt means finish already delivered the result, so the thread exits quietly.
          return@Thread
        }
        // The timeout thread and finish lock the same object, so only the first to set done calls
        // onResult.
        synchronized(this@LocationHelper) {
          if (!done) {
            done = true
            cancellation.cancel()
            onResult(fallback)
          }
        }
      }
        .apply { isDaemon = true; start() }
    fun finish(l: Location?) {
      synchronized(this@LocationHelper) {
        if (!done) {
          done = true
          timeout.interrupt()
          // A null from getCurrentLocation still falls back to the last-known fix, which may
          // itself be null.
          onResult(l ?: fallback)
        }
      }
    }
    try {
      // GPS is listed before network, so it is used whenever it is enabled.
      lm.getCurrentLocation(
        enabledProviders.first(),
        cancellation,
        executor,
        ::finish,
      )
    } catch (_: Exception) {
      finish(null)
    }
  }

  /**
   * Fresh fixes are delivered on this background thread, so onResult never runs on the main
   * thread.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
}
