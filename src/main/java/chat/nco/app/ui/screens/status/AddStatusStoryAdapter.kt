package chat.nco.app.ui.screens.status

import chat.nco.app.data.repository.DemoDataRepository

/**
 * addStatusStory as the status composer calls it: the text, its background, the media type
 * ("text", "image", "video") and the local file of a photo or video, which the repository uploads.
 */
internal fun DemoDataRepository.addStatusStory(
    textContent: String,
    backgroundColorHex: String,
    mediaType: String,
    localMediaPath: String?
) = addStatusStory(caption = textContent, bgHex = backgroundColorHex, contentType = mediaType, mediaUrl = localMediaPath)
