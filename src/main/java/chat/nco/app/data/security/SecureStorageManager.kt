package chat.nco.app.data.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlin.io.copyTo

object SecureStorageManager {
  private const val TAG = "SecureStorageManager"
  const val SECURE_PREFS_NAME = "nco_secure_user_prefs"
  const val FALLBACK_PREFS_NAME = "nco_fallback_user_prefs"
  const val LEGACY_PREFS_NAME = "nco_user_prefs"

  /** Set to true if the encrypted vault could not be opened and was archived and re-created */
  var wasVaultRecovered: Boolean = false
    private set

  /**
   * Gets a storage instance encrypted via an Android Keystore master key (AES256/GCM).
   * If the encrypted file cannot be opened, it self-heals by archiving the corrupt file and
   * re-creating the secure vault. Falls back to plain preferences when that fails too.
   */
  fun getEncryptedPreferences(context: Context): SharedPreferences {
    val masterKey: MasterKey =
      try {
        // If the key cannot be built, all values go to FALLBACK_PREFS_NAME, a plain file with no
        // encryption.
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
      } catch (e: Throwable) {
        Log.w(TAG, "Failed creating MasterKey: ${e.message}; using fallback preferences.")
        return context.getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE)
      }

    try {
      val securePrefs =
        EncryptedSharedPreferences.create(
          context,
          SECURE_PREFS_NAME,
          masterKey,
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
      // Move older plaintext preferences into the secure vault
      migrateLegacyPreferences(context, securePrefs)
      return securePrefs
    } catch (e: Throwable) {
      Log.e(TAG, "EncryptedSharedPreferences open failed (${e.javaClass.simpleName}: ${e.message}). Triggering self-healing recovery.")
      
      // Self-Healing: archive the corrupt shared prefs and create a fresh vault
      archiveCorruptPreferences(context, SECURE_PREFS_NAME)
      // Drop the keyset still held by the in-memory instance so the vault is rebuilt from scratch
      runCatching { context.getSharedPreferences(SECURE_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit() }
      // Set before the second attempt, so it stays true even when the plain fallback is returned;
      // nothing here resets it.
      wasVaultRecovered = true
      
      try {
        val freshPrefs =
          EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
          )
        Log.i(TAG, "Self-healing successfully created a clean encrypted vault.")
        return freshPrefs
      } catch (e2: Throwable) {
        Log.e(TAG, "Recreation of EncryptedSharedPreferences failed: ${e2.message}. Using fallback storage.")
        return context.getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE)
      }
    }
  }

  /** Moves the corrupted XML file aside under a timestamped name and removes its .bak file */
  fun archiveCorruptPreferences(context: Context, prefsName: String) {
    try {
      val sharedPrefsDir = java.io.File(context.applicationInfo.dataDir, "shared_prefs")
      val targetFile = java.io.File(sharedPrefsDir, "$prefsName.xml")
      if (targetFile.exists()) {
        // The millisecond timestamp keeps repeated recoveries from overwriting earlier archives.
        val corruptArchive = java.io.File(sharedPrefsDir, "$prefsName.corrupt.${System.currentTimeMillis()}.xml")
        val success = targetFile.renameTo(corruptArchive)
        if (!success) {
          // Copy + Delete fallback when the rename fails
          targetFile.copyTo(corruptArchive, overwrite = true)
          targetFile.delete()
        }
        Log.w(TAG, "Corrupt vault archived to: ${corruptArchive.name}")
      }
      
      // Remove the stale backup file
      val bakFile = java.io.File(sharedPrefsDir, "$prefsName.bak")
      // Android restores a prefs file from its .bak on load, so a leftover backup would bring the
      // corrupt data back.
      if (bakFile.exists()) bakFile.delete()
    } catch (e: Throwable) {
      // Archiving errors are only logged; the caller still tries to re-create the vault.
      Log.e(TAG, "Failed archiving corrupt preferences: ${e.message}")
    }
  }

  /**
   * Safely retrieves a string, catching decryption errors if keys regenerate
   */
  fun safeGetString(prefs: SharedPreferences?, key: String, defValue: String? = null): String? {
    if (prefs == null) return defValue
    return try {
      // Reads from an encrypted store can throw when keys no longer match; the default is returned
      // instead.
      prefs.getString(key, defValue)
    } catch (e: Throwable) {
      Log.w(TAG, "safeGetString failed for ${key} (${e.javaClass.simpleName}): ${e.message}")
      defValue
    }
  }

  /**
   * Safely retrieves a boolean
   */
  fun safeGetBoolean(prefs: SharedPreferences?, key: String, defValue: Boolean = false): Boolean {
    if (prefs == null) return defValue
    return try {
      prefs.getBoolean(key, defValue)
    } catch (e: Throwable) {
      Log.w(TAG, "safeGetBoolean failed for ${key}: ${e.message}")
      defValue
    }
  }

  /**
   * Safely retrieves a String Set
   */
  fun safeGetStringSet(prefs: SharedPreferences?, key: String, defValues: Set<String> = emptySet()): Set<String>? {
    if (prefs == null) return defValues
    return try {
      prefs.getStringSet(key, defValues)
    } catch (e: Throwable) {
      Log.w(TAG, "safeGetStringSet failed for ${key}: ${e.message}")
      defValues
    }
  }

  /**
   * Migrates older non-encrypted preferences to the encrypted store
   */
  fun migrateLegacyPreferences(context: Context, securePrefs: SharedPreferences) {
    try {
      val legacyPrefs = context.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
      // This runs on every successful open; once the legacy file is cleared it copies nothing and
      // returns 0.
      val count = migratePreferences(legacyPrefs, securePrefs)
      if (count > 0) {
        Log.i(TAG, "Successfully migrated $count preference items to hardware-encrypted storage.")
      }
    } catch (e: Exception) {
      Log.e(TAG, "Failed migrating legacy preferences: ${e.message}")
    }
  }

  /**
   * Copies all entries from source into target, then clears source. Returns the number of entries.
   */
  fun migratePreferences(source: SharedPreferences, target: SharedPreferences): Int {
    val legacyData = try {
      // An unreadable source counts as empty, so nothing is copied and the source is left as it
      // is.
      source.all
    } catch (e: Throwable) {
      emptyMap<String, Any?>()
    }
    if (legacyData.isEmpty()) return 0

    val editor = target.edit()
    for (entry in legacyData) {
      val key = entry.key
      // Only standard preference types are written; any other value is not copied.
      when (val value = entry.value) {
        is Boolean -> editor.putBoolean(key, value)
        is String -> editor.putString(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        is Set<*> -> {
          // SharedPreferences stores only string sets, so the elements are Strings.
          @Suppress("UNCHECKED_CAST")
          editor.putStringSet(key, value as Set<String>)
        }
      }
    }
    editor.apply()
    
    // Clear source after the merge
    try {
      // The source is cleared only after the copy is queued. If clearing fails, the entries are
      // copied again on the next open and overwrite the same keys.
      source.edit().clear().apply()
    } catch (e: Throwable) {}

    return legacyData.size
  }
}
