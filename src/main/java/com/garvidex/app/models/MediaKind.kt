/*
 * Serializable enum telling whether a media entry is a photo or a video.
 */
package com.garvidex.app.models

import kotlinx.serialization.Serializable

@Serializable
enum class MediaKind { PHOTO, VIDEO }
