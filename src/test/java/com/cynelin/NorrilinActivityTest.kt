/*
 * Robolectric tests that drive NorrilinActivity the way the React Native side starts it. They
 * check three outcomes: a scanned licence front returned as Base64 JPEG text, a cancelled scan
 * that returns nothing, and rejected credentials that end the activity. Progress is observed
 * through the NorrilinActivity log tag, with the main looper drained while waiting.
 */
package com.cynelin

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.norrilin.acuantcommon.NorrilinTestSupport
import com.norrilin.acuantcommon.model.Credential
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.StandInServer
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class NorrilinActivityTest {
    @Before
    fun setUp() {
        // Resets the server, the shared test support and the captured logs, so log lines from one
        // test cannot satisfy another test's checks.
        StandInServer.start()
        NorrilinTestSupport.reset()
        ShadowLog.clear()
    }

    /**
     * Takes the same bridge path as the app: builds the single native module from
     * ActivityStarterPackage, asks it to navigate with an empty callback, and returns the intent
     * that Robolectric recorded as started.
     */
    private fun startFromReactNative(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val module = ActivityStarterPackage().createNativeModules(ReactApplicationContext(app)).single() as ActivityStarterModule
        module.navigateToNorrilin { }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Reads a test resource that sits next to this class. A missing file fails at the !!.
     */
    private fun resource(name: String) = javaClass.getResourceAsStream(name)!!.readBytes()

    /**
     * Polls the log for up to 20 seconds, draining the main looper on each round so that posted
     * work can run and log. On timeout, the check fails and lists the log lines it saw.
     */
    private fun awaitLog(text: String) {
        val deadline = System.currentTimeMillis() + 20000
        while (ShadowLog.getLogsForTag("NorrilinActivity").none { it.msg.contains(text) }) {
            check(System.currentTimeMillis() < deadline) { "no \"$text\" in ${ShadowLog.getLogsForTag("NorrilinActivity")}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun navigateToNorrilinAnswersWithTheEvaluatedFrontOfTheScannedLicence() {
        val received = ProgramFlow.run(resource("licence-front.jpg"), resource("licence-back.jpg"))
        // single() fails unless exactly one answer arrived. The answer is a Base64-encoded JPEG.
        val jpeg = Base64.getDecoder().decode(received.single())
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The decoded image must be landscape, with a ratio within 0.08 of 1.586. A 1000x630 image
        // (1.587) passes; a square one fails.
        assertEquals(1.586, image.width.toDouble() / image.height, 0.08)
    }

    @Test
    fun aCancelledScanFinishesWithoutAnswering() {
        // With the scan cancelled, nothing is sent back and only the log line shows why the
        // activity ended.
        val received = ProgramFlow.run(resource("licence-front.jpg"), resource("licence-back.jpg"), cancelScan = true)
        assertTrue(received.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("NorrilinActivity").any { it.msg.startsWith("Licence scan ended without a result") })
    }

    @Test
    fun wrongCredentialsEndTheActivity() {
        // Initialises with a wrong password. The test then expects a 401 failure to be logged and
        // the activity to be finishing.
        Credential.init("idcheck.mobile@cynelin.example", "wrong", "5f3c2a1e-9b7d-4e61-8a2f-0c4d6b8e1f27",
            null, null, null, null, "http://acas.norrilin-dev.net", null, null)
        // setup() takes the activity through create, start and resume before the wait begins.
        val activity = Robolectric.buildActivity(NorrilinActivity::class.java, startFromReactNative()).setup().get()
        awaitLog("Initialisation failed: [401")
        assertTrue(activity.isFinishing)
    }
}
