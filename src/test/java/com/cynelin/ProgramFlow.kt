/*
 * Drives the whole flow under Robolectric and returns what the React Native callback got. run lets
 * the module start NorrilinActivity, polls until that activity asks for LicenseScannerActivity or
 * finishes, builds the scanner from that intent, shows StandInCameraDevice the front and then the
 * back, and hands the scanner's result back. Each wait pairs idle, which runs the main looper,
 * with waitFor, which polls the wall clock while work runs off the main thread.
 */
package com.cynelin

import android.Manifest
import android.os.Looper
import android.view.View
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.scanner.license.LicenseScannerActivity
import com.dalratix.idplus.sdk.release.R
import com.facebook.react.bridge.ReactApplicationContext
import com.norrilin.acuantcommon.NorrilinTestSupport
import com.otaliastudios.cameraview.StandInCameraDevice
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import standin.StandInServer
import java.time.Duration

/**
 * Runs the program as its hosts would: React Native calls navigateToNorrilin, Android starts the
 * activities and hands the licence scan's result back, and the camera (its stand-in) sees the
 * front, then the back. Gives what the React Native callback received.
 */
object ProgramFlow {
    fun run(front: ByteArray, back: ByteArray, cancelScan: Boolean = false): List<String> {
        val app = RuntimeEnvironment.getApplication()
        StandInServer.start()
        NorrilinTestSupport.reset()
        // The result is static, so clearing it keeps a previous run's scan from being read.
        SDKAppDataPublic.successfulScanningResult = null
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val received = mutableListOf<String>()
        val module = ActivityStarterPackage().createNativeModules(ReactApplicationContext(app)).single() as ActivityStarterModule
        module.navigateToNorrilin { args -> received += args[0].toString() }

        val norrilin = Robolectric.buildActivity(NorrilinActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        var scanRequest: ShadowActivity.IntentForResult? = null
        waitFor {
            idle()
            // Drains the queue of started-for-result intents; any that are not for the scanner are
            // dropped.
            scanRequest = generateSequence { shadowOf(norrilin).nextStartedActivityForResult }
                .firstOrNull { it.intent.component?.className == LicenseScannerActivity::class.java.name }
            norrilin.isFinishing || scanRequest != null
        }
        // No scan was asked for because NorrilinActivity finished first, so whatever the callback
        // got so far is the result.
        val request = scanRequest ?: return received
        StandInCameraDevice.show(app, front)
        try {
            val scanner = Robolectric.buildActivity(LicenseScannerActivity::class.java, request.intent).setup().get()
            if (cancelScan) {
                scanner.onBackPressed()
            } else {
                acceptWhenPreviewed(scanner)
                // the face count on the front, then the back page
                waitFor { idle(); !scanner.onPreview }
                StandInCameraDevice.show(app, back)
                // 1500 ms of looper time lets the scanner turn to the back page before the back is
                // accepted.
                idle(1500)
                acceptWhenPreviewed(scanner)
                waitFor { idle(100); scanner.isFinishing }
            }
            // Returns the scanner's code and intent under the original request code, as Android
            // would.
            shadowOf(norrilin).callOnActivityResult(request.requestCode, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        } finally {
            // In finally so that even a timeout covers the lens again for later runs.
            StandInCameraDevice.show(app, null)
        }
        waitFor { idle(); norrilin.isFinishing }
        return received
    }

    /** A side is found, taken and previewed: accept it. */
    private fun acceptWhenPreviewed(scanner: LicenseScannerActivity) {
        waitFor { idle(); scanner.onPreview }
        idle(1000)
        scanner.findViewById<View>(R.id.acceptImage)!!.performClick()
    }

    private fun idle(ms: Long = 0) {
        if (ms == 0L) shadowOf(Looper.getMainLooper()).idle() else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun waitFor(done: () -> Boolean) {
        // 90 s of real time; check throws IllegalStateException once it passes, and done is tried
        // before the check, so a late true still counts.
        val end = System.currentTimeMillis() + 90000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}
