package com.norrilin.acuantcommon

import android.content.Context
import com.norrilin.acuantcommon.initializer.INorrilinPackage
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback
import com.norrilin.acuantcommon.initializer.NorrilinInitializer
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.NorrilinError
import standin.StandInServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Initialises the SDK from the configuration asset against the stand-in services, as the app does.
 * Robolectric keeps static state between test classes, so the singleton credential is dropped first.
 */
object NorrilinTestSupport {
    const val CONFIG = "norrilin.config.xml"

    fun reset() {
        Credential::class.java.getDeclaredField("credential").apply { isAccessible = true }.set(null, null)
        NorrilinInitializer::class.java.getDeclaredField("isInitializing").apply { isAccessible = true }.set(null, false)
    }

    /** Gives null on success, else the reported errors. */
    fun initialize(context: Context, packages: List<INorrilinPackage>, token: String? = null): List<NorrilinError>? {
        StandInServer.start()
        reset()
        val done = CountDownLatch(1)
        var errors: List<NorrilinError>? = null
        val callback = object : INorrilinPackageCallback {
            override fun onInitializeSuccess() = done.countDown()
            override fun onInitializeFailed(error: List<NorrilinError>) {
                errors = error
                done.countDown()
            }
        }
        NorrilinInitializer.initialize(CONFIG, context, packages, callback, token)
        check(done.await(20, TimeUnit.SECONDS)) { "initialisation did not answer" }
        return errors
    }
}
