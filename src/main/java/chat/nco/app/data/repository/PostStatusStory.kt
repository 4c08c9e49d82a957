/*
 * Publishes a status story. A local media file is uploaded first, then the status is created on
 * the server with the resulting URL and id. On success the story goes to the front of my statuses
 * and is persisted. Server failures are only logged, so the caller gets no error signal.
 */
package chat.nco.app.data.repository

import android.util.Log
import chat.nco.app.data.models.UserStatusStory
import chat.nco.app.data.net.GapporaLiveClient
import java.io.File

internal suspend fun postStatusStory(
    mediaUrl: String?,
    contentType: String,
    serverContentType: String,
    caption: String,
    bgHex: String,
    privacy: String,
    excluded: List<String>?,
    included: List<String>?,
) {
    // These keep the caller's URL and a null media id unless the upload returns a non-blank media
    // id.
    var finalMediaUrl = mediaUrl
    var finalMediaId: String? = null

    // Local files are uploaded first; remote or server media URLs are used as they are.
    if (!mediaUrl.isNullOrBlank() && !mediaUrl.startsWith("http://") && !mediaUrl.startsWith("https://") && !mediaUrl.startsWith("/api/media/")) {
        val f = File(mediaUrl)
        if (f.exists()) {
            val bytesToUpload = if (contentType == "image") {
                // Images are compressed when possible; a null result falls back to the raw file
                // bytes.
                MediaHelper.compressImage(f.absolutePath) ?: f.readBytes()
            } else {
                f.readBytes()
            }
            // For the header, "image" sends image/jpeg, and any other contentType is sent as
            // video/mp4.
            val contentTypeHeader = if (contentType == "image") "image/jpeg" else "video/mp4"
            val (latestUrl, mediaId) = DemoDataRepository.uploadMediaSync(bytesToUpload, f.name, contentTypeHeader)
            if (!mediaId.isNullOrBlank()) {
                finalMediaId = mediaId
                finalMediaUrl = latestUrl
            }
        }
    }

    GapporaLiveClient.createStatus(
        contentType = serverContentType,
        caption = caption,
        mediaUrl = finalMediaUrl,
        mediaId = finalMediaId,
        bgColor = bgHex,
        privacyScope = privacy,
        excludedUserIds = excluded,
        includedUserIds = included,
        onSuccess = { statusId, _ ->
            val newStory = UserStatusStory(
                id = statusId,
                userId = GapporaLiveClient.currentUserId.ifBlank { "me" },
                username = DemoDataRepository._myUserName.value,
                userDisplayName = DemoDataRepository._myUserName.value,
                contentType = contentType,
                caption = caption,
                mediaUrl = finalMediaUrl,
                backgroundColorHex = bgHex,
                createdAt = "Just now",
                // A new status lasts 24 hours.
                expiresAt = "in 24 hours"
            )
            DemoDataRepository._myStatuses.value =
                listOf(newStory) + DemoDataRepository._myStatuses.value.filter { it.id != statusId }
            DemoDataRepository.persistPrefs()
        },
        onError = { err ->
            Log.w("DemoDataRepository", "Failed to create status on server: $err")
        }
    )
}
