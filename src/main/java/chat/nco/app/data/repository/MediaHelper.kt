/*
 * Keeps an app-private "media" folder under filesDir and moves media into and out of it. Picked
 * content Uris are copied in, received bytes and downloaded URLs are written in, and images are
 * re-encoded as JPEG at a standard or HD size. After saveBytes or downloadMediaFile writes a file,
 * a background IO coroutine copies it into a public MediaStore collection and ignores any error.
 * Remote inputs are cached in the media folder under names built from the string's hash, so
 * loadThumbnail, ensureLocalFile and openFile reuse a non-empty cached file before downloading. A
 * remote input is either an absolute http(s) URL or an /api/media/ path joined to the client's
 * server base URL. Opening goes through launchViewIntent, which shares the file through a
 * FileProvider.
 */
package chat.nco.app.data.repository

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gappora local media store. Picked media is copied into app-private storage
 * so we can send/preview it. Export of received media to public storage is
 * best-effort (failures are swallowed).
 */
object MediaHelper {

    /**
     * path is the absolute path of the private copy, and name is the unsanitized display name.
     * size is the provider-reported size when positive, otherwise the number of bytes copied.
     */
    data class Picked(val path: String, val name: String, val mime: String, val size: Long)

    /**
     * Every call runs mkdirs, so callers can build a destination without checking the folder
     * first; the false result for an existing folder is ignored.
     */
    fun mediaDir(context: Context): File =
        File(context.filesDir, "media").apply { mkdirs() }

    @Throws(FileNotFoundException::class)
    private fun requireInMediaDir(context: Context, file: File) {
        // The trailing separator stops a sibling folder whose name merely starts with "media" from
        // passing the prefix test. canonicalPath resolves ".." segments, so filesDir/media/../x
        // becomes filesDir/x and is rejected with FileNotFoundException.
        val basePath = mediaDir(context).canonicalPath + File.separator
        if (!file.canonicalPath.startsWith(basePath)) throw FileNotFoundException(file.path)
    }

    /**
     * Every character that is not a Unicode letter, digit, dot, underscore or hyphen becomes an
     * underscore, and the result is cut to 80 characters; a blank result becomes "file". Example:
     * "my photo (1).jpg" becomes "my_photo__1_.jpg".
     */
    fun sanitize(name: String): String =
        name.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").take(80).ifBlank { "file" }

    /** Copy a picked Uri into private storage. Returns the copied file's details, or null on failure. */
    fun copyUriToMedia(context: Context, uri: Uri, fallbackName: String): Picked? {
        return try {
            // The fallback name and a size of 0 stay in place unless the provider reports real
            // values.
            var name = fallbackName; var size = 0L
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        // A provider may omit either column, so each index is checked before it is
                        // read, and a null name keeps the current value.
                        val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (ni >= 0) name = c.getString(ni) ?: name
                        val si = c.getColumnIndex(OpenableColumns.SIZE); if (si >= 0) size = c.getLong(si)
                    }
                }
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            // The millisecond prefix keeps repeated picks of the same display name from
            // overwriting each other. The name is sanitized only for the file on disk; Picked.name
            // keeps the original.
            val dest = File(mediaDir(context), "${System.currentTimeMillis()}_${sanitize(name)}")
            // use returns the copied byte count. A null stream makes the whole chain null, and the
            // elvis then returns null from the function.
            context.contentResolver.openInputStream(uri)?.use { inp -> dest.outputStream().use { inp.copyTo(it) } }
                ?: return null
            Picked(dest.absolutePath, name, mime, if (size > 0) size else dest.length())
        } catch (e: Exception) {
            // Any failure in query, copy or type lookup is logged and turned into null, so callers
            // see only success or null.
            Log.w("MediaHelper", "copyUriToMedia failed: ${e.message}"); null
        }
    }

    /** Downscales to at most 1440px on the long side, JPEG quality 80. */
    fun compressImage(path: String): ByteArray? {
        return try {
            // The first decode reads only the dimensions and allocates no pixels, so a huge image
            // can be measured cheaply.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            // The power-of-two sample doubles while the long side divided by it exceeds 2880,
            // twice the final target. Example: a 6000x4000 image tests 6000, then 3000, then stops
            // at 1500, giving sample 4 and a roughly 1500x1000 decode. If the bounds pass failed,
            // the width and height are negative, the loop never runs and the real decode returns
            // null.
            while (max(bounds.outWidth, bounds.outHeight) / sample > 2880) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeFile(path, opts) ?: return null
            val scaledBmp = run {
                val longSide = max(bmp.width, bmp.height)
                if (longSide > 1440) {
                    // One ratio keeps the aspect. Continuing the example, 1440/1500 = 0.96 gives
                    // 1440x960. coerceAtLeast(1) keeps a very thin strip from collapsing to a zero
                    // dimension, which createScaledBitmap would reject.
                    val ratio = 1440f / longSide
                    Bitmap.createScaledBitmap(
                        bmp,
                        (bmp.width * ratio).toInt().coerceAtLeast(1),
                        (bmp.height * ratio).toInt().coerceAtLeast(1),
                        true,
                    )
                } else bmp
            }
            val out = ByteArrayOutputStream()
            // The JPEG bytes are produced in memory; the caller gets the whole encoded image as
            // one array.
            scaledBmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.toByteArray()
        } catch (e: Exception) {
            Log.w("MediaHelper", "compressImage failed: ${e.message}"); null
        }
    }

    /**
     * Runs the same two-pass decode and 1440px scaling as compressImage, but streams the JPEG into
     * destFile. It returns true only if that file ends up existing and non-empty.
     */
    fun compressImageToFile(sourcePath: String, destFile: File): Boolean {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(sourcePath, bounds)
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / sample > 2880) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeFile(sourcePath, opts) ?: return false
            val scaledBmp = run {
                val longSide = max(bmp.width, bmp.height)
                if (longSide > 1440) {
                    val ratio = 1440f / longSide
                    Bitmap.createScaledBitmap(
                        bmp,
                        (bmp.width * ratio).toInt().coerceAtLeast(1),
                        (bmp.height * ratio).toInt().coerceAtLeast(1),
                        true,
                    )
                } else bmp
            }
            // The output stream is closed by use before either bitmap is recycled, so compression
            // finishes on live pixel data.
            destFile.outputStream().use { out ->
                scaledBmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
            // The scaled copy is recycled only when it is a separate object; recycling it when it
            // is the same as bmp would free bmp before its own recycle call.
            if (scaledBmp != bmp) scaledBmp.recycle()
            bmp.recycle()
            // Checking the written file, not just the compress result, reports false for an empty
            // output.
            destFile.exists() && destFile.length() > 0
        } catch (e: Exception) {
            Log.w("MediaHelper", "compressImageToFile failed: ${e.message}")
            false
        }
    }

    /** HD variant: max side 4096, JPEG quality 95. */
    fun compressImageHd(path: String): ByteArray? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            // The same 4096 limit drives both the sampling threshold and the exact scale step.
            // Example: 10000x7500 tests 10000, then 5000, then stops at 2500, so it decodes to
            // about 2500x1875. The scale step then handles only a decoded long side still above
            // 4096.
            val maxDim = 4096
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / sample > maxDim) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeFile(path, opts) ?: return null
            val scaledBmp = run {
                val longSide = max(bmp.width, bmp.height)
                if (longSide > maxDim) {
                    val ratio = maxDim.toFloat() / longSide
                    Bitmap.createScaledBitmap(
                        bmp,
                        (bmp.width * ratio).toInt().coerceAtLeast(1),
                        (bmp.height * ratio).toInt().coerceAtLeast(1),
                        true,
                    )
                } else bmp
            }
            val out = ByteArrayOutputStream()
            // Quality 95 keeps more detail than the standard path's 80, at the cost of larger
            // output.
            scaledBmp.compress(Bitmap.CompressFormat.JPEG, 95, out)
            if (scaledBmp != bmp) scaledBmp.recycle()
            bmp.recycle()
            out.toByteArray()
        } catch (e: Exception) {
            Log.w("MediaHelper", "compressImageHd failed: ${e.message}"); null
        }
    }

    /**
     * The HD limits of compressImageHd combined with the file writing and result check of
     * compressImageToFile.
     */
    fun compressImageHdToFile(sourcePath: String, destFile: File): Boolean {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(sourcePath, bounds)
            val maxDim = 4096
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / sample > maxDim) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeFile(sourcePath, opts) ?: return false
            val scaledBmp = run {
                val longSide = max(bmp.width, bmp.height)
                if (longSide > maxDim) {
                    val ratio = maxDim.toFloat() / longSide
                    Bitmap.createScaledBitmap(
                        bmp,
                        (bmp.width * ratio).toInt().coerceAtLeast(1),
                        (bmp.height * ratio).toInt().coerceAtLeast(1),
                        true,
                    )
                } else bmp
            }
            destFile.outputStream().use { out ->
                scaledBmp.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            if (scaledBmp != bmp) scaledBmp.recycle()
            bmp.recycle()
            destFile.exists() && destFile.length() > 0
        } catch (e: Exception) {
            Log.w("MediaHelper", "compressImageHdToFile failed: ${e.message}")
            false
        }
    }

    /** Persist received/downloaded bytes and (best-effort) export to public storage. */
    @Throws(FileNotFoundException::class)
    fun saveBytes(context: Context, id: String, name: String, bytes: ByteArray): String {
        // The file name joins the first eight characters of id with the sanitized name. A second
        // save with the same id prefix and name overwrites the earlier file.
        val dest = File(mediaDir(context), "${id.take(8)}_${sanitize(name)}")
        // This check runs before any write, so a destination that resolves outside the media
        // folder throws and nothing is written.
        requireInMediaDir(context, dest)
        // The write is synchronous, so the returned path already holds the full content when the
        // method returns.
        dest.writeBytes(bytes)
        // The public export runs on a new IO scope the caller does not wait for. It starts only
        // after the write, because it reads dest.
        CoroutineScope(Dispatchers.IO).launch {
            try { exportToPublic(context, dest, name) } catch (_: Exception) { }
        }
        return dest.absolutePath
    }

    /**
     * Loads a downsampled thumbnail from a local path, a content:// or file:// uri,
     * or a remote /api/media/ path or URL (downloaded into a local cache file first).
     */
    fun loadThumbnail(
        context: Context,
        pathOrUri: String?,
        targetWidth: Int = 480,
        targetHeight: Int = 480,
    ): Bitmap? {
        if (pathOrUri.isNullOrBlank()) return null
        // localPath starts as the input itself and is replaced by the cache file path when a
        // cached or downloaded copy exists.
        var localPath: String? = pathOrUri

        try {
            // Download remote /api/media/... or files
            if (pathOrUri.startsWith("http://") || pathOrUri.startsWith("https://") || pathOrUri.startsWith("/api/media/")) {
                // Trimming the trailing slash from the base URL means joining it to the leading
                // slash of /api/media/ leaves exactly one slash.
                val fullUrl = if (pathOrUri.startsWith("/api/media/")) {
                    chat.nco.app.data.net.GapporaLiveClient.serverBaseUrl.trimEnd('/') + pathOrUri
                } else pathOrUri

                // Masking the Int hash to unsigned 32 bits keeps the name free of a minus sign, so
                // a hash of -1 becomes 4294967295. Different strings with the same hash share one
                // cache file, and the .jpg suffix is fixed whatever the content type.
                val cacheName = "cache_${pathOrUri.hashCode().toLong() and 0xFFFFFFFFL}.jpg"
                val cachedFile = File(mediaDir(context), cacheName)
                // A non-empty cache file is reused with no network call; an empty one triggers a
                // fresh download.
                if (cachedFile.exists() && cachedFile.length() > 0) {
                    localPath = cachedFile.absolutePath
                } else {
                    // Download failures fall back to decoding the original path
                    try {
                        val req = okhttp3.Request.Builder().url(fullUrl)
                        // The bearer token is added only when it is non-blank and the URL begins
                        // with the server base plus "/". Absolute URLs to other hosts therefore go
                        // out without it, and the required slash stops a base such as ".../a" from
                        // matching ".../ab".
                        chat.nco.app.data.net.GapporaLiveClient.accessToken?.takeIf { it.isNotBlank() && fullUrl.startsWith(chat.nco.app.data.net.GapporaLiveClient.serverBaseUrl.trimEnd('/') + "/") }?.let {
                            req.addHeader("Authorization", "Bearer $it")
                        }
                        // execute blocks the calling thread until the response arrives, so this
                        // method must be called off the main thread.
                        val resp = chat.nco.app.data.net.GapporaLiveClient.okHttpClient.newCall(req.build()).execute()

                        // On a non-success status localPath stays the original URL. Decoding that
                        // as a file yields no bounds, and the method returns null.
                        if (resp.isSuccessful) {
                            resp.body?.byteStream()?.use { inp ->
                                cachedFile.outputStream().use { out -> inp.copyTo(out) }
                            }
                            localPath = cachedFile.absolutePath
                        }
                    } catch (_: Exception) {
                        // Deleting a partly written file stops the non-empty check above from
                        // treating a truncated download as a cache hit on the next call.
                        cachedFile.delete()
                    }
                }
            }

            val currentPath = localPath ?: return null

            // Step 1: Query bounds only
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            if (currentPath.startsWith("content://") || currentPath.startsWith("file://")) {
                val uri = Uri.parse(currentPath)
                context.contentResolver.openInputStream(uri)?.use { inp ->
                    BitmapFactory.decodeStream(inp, null, opts)
                }
            } else {
                BitmapFactory.decodeFile(currentPath, opts)
            }

            // Zero or negative bounds mean the header could not be read, so the method gives up
            // before a second decode.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

            // Step 2: Calculate inSampleSize
            var inSampleSize = 1
            // The sample doubles only while both halved dimensions stay at or above the target, so
            // the result is never smaller than the target. Example: 4000x3000 with target 480 goes
            // to 2 and then 4; at 8 the height 375 falls below 480, so 4 gives 1000x750.
            while (opts.outWidth / (inSampleSize * 2) >= targetWidth && opts.outHeight / (inSampleSize * 2) >= targetHeight) {
                inSampleSize *= 2
            }

            // Step 3: Perform actual downsampled bitmap decoding
            val decodeOpts = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
                // RGB_565 has no alpha channel, so transparent areas of the source are not kept in
                // the thumbnail.
                inPreferredConfig = Bitmap.Config.RGB_565 // Save half memory
            }

            return if (currentPath.startsWith("content://") || currentPath.startsWith("file://")) {
                val uri = Uri.parse(currentPath)
                context.contentResolver.openInputStream(uri)?.use { inp ->
                    BitmapFactory.decodeStream(inp, null, decodeOpts)
                }
            } else {
                BitmapFactory.decodeFile(currentPath, decodeOpts)
            }
        } catch (e: Throwable) {
            // The catch is on Throwable, so an OutOfMemoryError during decoding also ends in null
            // rather than crashing.
            Log.w("MediaHelper", "Failed loading thumbnail for $pathOrUri: ${e.message}")
            return null
        }
    }

    /** Copies the file into the public MediaStore collection matching its type (Android 10+). */
    internal fun exportToPublic(context: Context, src: File, displayName: String) {
        // RELATIVE_PATH and MediaStore.Downloads need API 29, so earlier versions skip the export
        // entirely.
        if (Build.VERSION.SDK_INT < 29) return
        try {
            // The type comes from the lowercased extension of the display name, so "Clip.MP4" maps
            // to video/mp4. A name with no dot looks up an empty extension and falls back to
            // application/octet-stream.
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(displayName.substringAfterLast('.', "").lowercase())
                ?: "application/octet-stream"
            // The folder and the collection are chosen from the same type prefix so they agree,
            // since MediaStore accepts only certain top-level folders for each collection.
            val relDir = when {
                mime.startsWith("image/") -> Environment.DIRECTORY_PICTURES
                mime.startsWith("video/") -> Environment.DIRECTORY_MOVIES
                mime.startsWith("audio/") -> Environment.DIRECTORY_MUSIC
                else -> Environment.DIRECTORY_DOWNLOADS
            }
            val collection = when {
                mime.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                mime.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                mime.startsWith("audio/") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, sanitize(displayName))
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$relDir/Gappora")
            }
            // A null insert result ends the export quietly, like every other failure inside this
            // method.
            val uri = context.contentResolver.insert(collection, values) ?: return
            context.contentResolver.openOutputStream(uri)?.use { out ->
                src.inputStream().use { it.copyTo(out) }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The duration key is in milliseconds, and integer division truncates, so 2999 ms reports 2. A
     * missing or unparseable value, or any exception, gives 0.
     */
    fun mediaDurationSec(path: String): Int = try {
        val r = MediaMetadataRetriever()
        r.setDataSource(path)
        val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        r.release(); (ms / 1000).toInt()
    } catch (_: Exception) { 0 }

    /**
     * Downloads a media file from a NCO backend /api/media/ path or remote URL
     * into app media storage and (best-effort) exports it to public storage.
     * Returns the local file on success, null otherwise.
     */
    fun downloadMediaFile(context: Context, pathOrUrl: String, outputFileName: String): File? {
        return try {
            // Uses the same base-URL join as loadThumbnail, so a relative /api/media/ path becomes
            // a full URL on the configured server.
            val fullUrl = if (pathOrUrl.startsWith("/api/media/")) {
                chat.nco.app.data.net.GapporaLiveClient.serverBaseUrl.trimEnd('/') + pathOrUrl
            } else pathOrUrl

            val req = okhttp3.Request.Builder().url(fullUrl)
            chat.nco.app.data.net.GapporaLiveClient.accessToken?.takeIf { it.isNotBlank() && fullUrl.startsWith(chat.nco.app.data.net.GapporaLiveClient.serverBaseUrl.trimEnd('/') + "/") }?.let {
                req.addHeader("Authorization", "Bearer $it")
            }
            val destFile = File(mediaDir(context), outputFileName)
            // outputFileName is not sanitized here, so this check rejects an escaping name before
            // any network call; the exception ends in the outer catch and returns null.
            requireInMediaDir(context, destFile)

            // This is a blocking call; ensureLocalFile and openFile call this method only from
            // Dispatchers.IO.
            val resp = chat.nco.app.data.net.GapporaLiveClient.okHttpClient.newCall(req.build()).execute()
            if (resp.isSuccessful) {
                // A failed copy deletes the partial file and rethrows, so the outer catch returns
                // null instead of leaving a truncated file behind.
                resp.body?.byteStream()?.use { inp ->
                    try { destFile.outputStream().use { out -> inp.copyTo(out) } } catch (e: Exception) { destFile.delete(); throw e }
                }
                // Export starts only after the body has been copied into destFile, and its result
                // does not affect the return value.
                CoroutineScope(Dispatchers.IO).launch {
                    try { exportToPublic(context, destFile, outputFileName) } catch (_: Exception) { }
                }
                destFile
            } else null
        } catch (e: Exception) {
            Log.w("MediaHelper", "downloadMediaFile failed: ${e.message}")
            null
        }
    }

    fun ensureLocalFile(
        context: Context,
        pathOrUrl: String?,
        displayName: String? = null,
        onReady: (File?) -> Unit
    ) {
        // A null or blank input calls back with null straight away, on the caller's thread.
        if (pathOrUrl.isNullOrBlank()) {
            onReady(null)
            return
        }
        // An existing local path is handed back as it is, with no copy or caching.
        val localFile = File(pathOrUrl)
        if (localFile.exists()) {
            onReady(localFile)
            return
        }
        if (pathOrUrl.startsWith("/api/media/") || pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            val safeName = displayName?.let { sanitize(it) } ?: "file"
            // This naming scheme matches openFile's, so a file downloaded through either method is
            // found as a cache hit by the other. Example: "report.pdf" becomes media_<unsigned
            // hash>_report.pdf.
            val cacheName = "media_${pathOrUrl.hashCode().toLong() and 0xFFFFFFFFL}_$safeName"
            val cachedFile = File(mediaDir(context), cacheName)
            // A cache hit calls back synchronously. A miss calls back later on the main thread, so
            // callers must handle both timings.
            if (cachedFile.exists() && cachedFile.length() > 0) {
                onReady(cachedFile)
                return
            }
            CoroutineScope(Dispatchers.IO).launch {
                val downloadedFile = downloadMediaFile(context, pathOrUrl, cacheName)
                withContext(Dispatchers.Main) {
                    onReady(downloadedFile)
                }
            }
        } else {
            // A string that is neither an existing file nor a remote reference gives null.
            onReady(null)
        }
    }

    fun openFile(context: Context, path: String?, mime: String?, displayName: String? = null) {
        if (path.isNullOrBlank()) {
            android.widget.Toast.makeText(context, "File phone par nahi mili", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        // Uses the same hash-based cache name as ensureLocalFile, so a file fetched by either
        // method is reused here without a download.
        if (path.startsWith("/api/media/") || path.startsWith("http://") || path.startsWith("https://")) {
            val safeName = displayName?.let { sanitize(it) } ?: "file"
            val cacheName = "media_${path.hashCode().toLong() and 0xFFFFFFFFL}_$safeName"
            val cachedFile = File(mediaDir(context), cacheName)
            if (cachedFile.exists() && cachedFile.length() > 0) {
                launchViewIntent(context, cachedFile.absolutePath, mime)
            } else {
                android.widget.Toast.makeText(
                    context,
                    "फ़ाइल डाउनलोड हो रही है... (Downloading file...)",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                // The download runs on IO, and the code switches to Main before showing a toast or
                // starting the viewer.
                CoroutineScope(Dispatchers.IO).launch {
                    val downloadedFile = downloadMediaFile(context, path, cacheName)
                    withContext(Dispatchers.Main) {
                        if (downloadedFile != null && downloadedFile.exists()) {
                            launchViewIntent(context, downloadedFile.absolutePath, mime)
                        } else {
                            android.widget.Toast.makeText(
                                context,
                                "डाउनलोड विफल रहा (Download failed)",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        } else {
            // A local path opens only if the file exists; otherwise the not-found toast is shown.
            val file = File(path)
            if (file.exists()) {
                launchViewIntent(context, path, mime)
            } else {
                android.widget.Toast.makeText(context, "File phone par nahi mili", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal fun launchViewIntent(context: Context, localPath: String, mime: String?) {
        try {
            val file = File(localPath)
            // The authority is the package name plus ".fileprovider". getUriForFile throws if no
            // provider with that authority exposes the file's folder, and the catch below handles
            // that.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime?.takeIf { it.isNotBlank() } ?: "*/*")
                // NEW_TASK allows starting from a non-Activity context, and the read grant lets
                // the receiving app open the content Uri.
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // If no app can handle the intent, startActivity throws, and the catch below turns
            // that into a short toast.
            context.startActivity(intent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(context, "", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
