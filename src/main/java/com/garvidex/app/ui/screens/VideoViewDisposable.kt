/*
 * Disposal result that detaches a lifecycle observer and stops the video view.
 */
package com.garvidex.app.ui.screens

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class VideoViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val videoViewDelegate: MutableState<VideoView?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The state is read at disposal time, so a view that was never set is skipped.
        videoViewDelegate.value?.stopPlayback()
    }
}
