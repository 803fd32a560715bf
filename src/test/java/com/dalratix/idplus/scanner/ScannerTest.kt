/*
 * Holds the setup shared by the scanner screen tests: each test builds its screen through start,
 * steps the main looper with idle, and polls with waitFor for work that runs off the main thread.
 */
package com.dalratix.idplus.scanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.otaliastudios.cameraview.StandInCameraDevice
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/**
 * What the scanner screens' tests share: the camera allowed, a screen started from its intent with
 * a picture before the stand-in camera, the main looper run while the screen works in the
 * background, and the lens covered again after each test.
 */
abstract class ScannerTest {
    protected val app = RuntimeEnvironment.getApplication()

    @Before
    fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    @After
    fun coverTheLens() = StandInCameraDevice.show(app, null)

    /**
     * The picture is shown before setup so the first camera frames already carry it; idle(100)
     * then lets the screen's first posted work run.
     */
    protected fun <T : Activity> start(screen: Class<T>, picture: ByteArray): T {
        StandInCameraDevice.show(app, picture)
        val activity = Robolectric.buildActivity(screen, Intent(app, screen)).setup().get()
        idle(100)
        return activity
    }

    /**
     * Without ms, runs only what is due now; with ms, moves the looper's clock that far and runs
     * what falls due.
     */
    protected fun idle(ms: Long = 0) {
        if (ms == 0L) shadowOf(Looper.getMainLooper()).idle() else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /**
     * Polls every 50 ms of real time and throws IllegalStateException once the given seconds pass.
     */
    protected fun waitFor(seconds: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    protected fun jpeg(image: BufferedImage): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}
