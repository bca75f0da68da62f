package com.garvidex.app

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app: MainActivity under Robolectric (the Android host), then writes a screenshot of
 * the first screen to target/screenshots/start.png. Not named like a test, so only
 * `mvn test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Settings load from DataStore on a background thread: give them real time to arrive.
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        Screenshots.capture(System.getProperty("screenshot.name") ?: "start")
        controller.pause().stop().destroy()
    }
}
