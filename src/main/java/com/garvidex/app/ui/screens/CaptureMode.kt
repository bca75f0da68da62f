/*
 * Chooses between taking a still photo and recording a video.
 */
package com.garvidex.app.ui.screens

internal enum class CaptureMode { PHOTO, VIDEO }
