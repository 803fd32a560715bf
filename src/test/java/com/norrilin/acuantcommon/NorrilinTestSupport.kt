/*
 * Test helpers that return the SDK's initializer to a known state and run it synchronously. reset
 * clears two private static fields by reflection. initialize starts the server, resets, and
 * initialises from CONFIG. initializeAsIs turns the callback-based initializer into a blocking
 * call that gives back null or the errors. answering starts a minimal HTTP server whose every
 * response comes from a lambda.
 */
package com.norrilin.acuantcommon

import android.content.Context
import com.norrilin.acuantcommon.initializer.INorrilinPackage
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback
import com.norrilin.acuantcommon.initializer.NorrilinInitializer
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.NorrilinError
import com.sun.net.httpserver.HttpServer
import standin.StandInServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Initialises the SDK from the configuration asset against the stand-in services, as the app does.
 * Robolectric keeps static state between test classes, so the singleton credential is dropped first.
 */
object NorrilinTestSupport {
    const val CONFIG = "norrilin.config.xml"

    fun reset() {
        // set with a null receiver works only on static fields, and a renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        Credential::class.java.getDeclaredField("credential").apply { isAccessible = true }.set(null, null)
        NorrilinInitializer::class.java.getDeclaredField("isInitializing").apply { isAccessible = true }.set(null, false)
    }

    /** Gives null on success, else the reported errors. */
    fun initialize(context: Context, packages: List<INorrilinPackage> = emptyList(), token: String? = null): List<NorrilinError>? {
        StandInServer.start()
        reset()
        return initializeAsIs(context, packages, CONFIG, token)
    }

    /** Initialises without dropping what the SDK holds; null on success, else the reported errors. */
    fun initializeAsIs(context: Context, packages: List<INorrilinPackage>, filePath: String?, token: String? = null): List<NorrilinError>? {
        val done = CountDownLatch(1)
        // The errors are written on the callback's thread and read after await, and the latch's
        // countDown/await pair makes that write visible here.
        var errors: List<NorrilinError>? = null
        val callback = object : INorrilinPackageCallback {
            override fun onInitializeSuccess() = done.countDown()
            override fun onInitializeFailed(error: List<NorrilinError>) {
                errors = error
                done.countDown()
            }
        }
        NorrilinInitializer.initialize(filePath, context, packages, callback, token)
        // After 20 s without a callback this throws IllegalStateException; a success leaves errors
        // null.
        check(done.await(20, TimeUnit.SECONDS)) { "initialisation did not answer" }
        return errors
    }

    /** A server on this machine that gives every request the code and body [answer] gives; its base URL. */
    fun answering(answer: () -> Pair<Int, String>): String {
        // Port 0 lets the system pick a free port, which is read back below for the returned URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestBody.readAllBytes()
            val (code, body) = answer()
            val bytes = body.toByteArray()
            // An empty body gives length 0, which HttpServer treats as a chunked response rather
            // than one with no body.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            // Closing the response stream through use completes the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }
}
