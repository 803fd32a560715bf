package com.cynelin

import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.StandInServer

/**
 * The program's start in its host, Robolectric (the README's start command; not part of the test
 * run): the stand-in services, then what React Native would do — the package's module and
 * navigateToNorrilin with a callback that prints what it receives — and the activity it starts.
 */
@RunWith(RobolectricTestRunner::class)
class ProgramStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        println("Stand-in services on port ${StandInServer.start().port()}")
        val app = RuntimeEnvironment.getApplication()
        val module = ActivityStarterPackage().createNativeModules(ReactApplicationContext(app)).single() as ActivityStarterModule
        module.navigateToNorrilin { args -> println("React Native callback received: ${args.joinToString()}") }
        val intent = shadowOf(app).nextStartedActivity
        println("navigateToNorrilin started ${intent.component!!.className}")
        val activity = Robolectric.buildActivity(NorrilinActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 60000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println(if (activity.isFinishing) "NorrilinActivity finished" else "NorrilinActivity is still running")
    }
}
