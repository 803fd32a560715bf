package com.cynelin

import android.content.Intent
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

@RunWith(RobolectricTestRunner::class)
class NorrilinActivityTest {
    @Before
    fun setUp() {
        StandInServer.start()
        NorrilinTestSupport.reset()
        ShadowLog.clear()
    }

    private fun startFromReactNative(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val module = ActivityStarterPackage().createNativeModules(ReactApplicationContext(app)).single() as ActivityStarterModule
        module.navigateToNorrilin { }
        return shadowOf(app).nextStartedActivity
    }

    private fun awaitLog(text: String) {
        val deadline = System.currentTimeMillis() + 20000
        while (ShadowLog.getLogsForTag("NorrilinActivity").none { it.msg.contains(text) }) {
            check(System.currentTimeMillis() < deadline) { "no \"$text\" in ${ShadowLog.getLogsForTag("NorrilinActivity")}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun navigateToNorrilinStartsTheActivityThatInitialisesTheSdk() {
        val intent = startFromReactNative()
        assertEquals(NorrilinActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        Robolectric.buildActivity(NorrilinActivity::class.java, intent).setup()
        awaitLog("SDK initialised")
    }

    @Test
    fun wrongCredentialsEndTheActivity() {
        Credential.init("idcheck.mobile@cynelin.example", "wrong", "5f3c2a1e-9b7d-4e61-8a2f-0c4d6b8e1f27",
            null, null, null, null, "http://acas.norrilin-dev.net", null, null)
        val activity = Robolectric.buildActivity(NorrilinActivity::class.java, startFromReactNative()).setup().get()
        awaitLog("Initialisation failed: [401")
        assertTrue(activity.isFinishing)
    }
}
