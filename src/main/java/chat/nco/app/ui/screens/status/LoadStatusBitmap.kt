package chat.nco.app.ui.screens.status

import chat.nco.app.data.models.UserStatusStory
import chat.nco.app.data.repository.MediaHelper

// Loads the status media scaled to at most 1080x1920.
internal suspend fun loadStatusBitmap(context: android.content.Context, story: UserStatusStory): android.graphics.Bitmap? =
    MediaHelper.loadThumbnail(context, story.mediaUrl, 1080, 1920)
