/*
 * Discards a live-send result, used where a send callback is required.
 */
package chat.nco.app.data.repository

internal fun ignoreLiveMessageResult(@Suppress("UNUSED_PARAMETER") ok: Boolean, @Suppress("UNUSED_PARAMETER") err: String?) = Unit
