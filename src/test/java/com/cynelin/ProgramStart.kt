/*
 * Starts the whole flow once with the bundled licence pictures, then writes the Base64 image that
 * the React Native callback received as a JPEG and prints where it went.
 */
package com.cynelin

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import standin.StandInServer
import java.io.File
import java.util.Base64

/**
 * The program's start in its host, Robolectric (the README's start command; not part of the test
 * run): the stand-in services, React Native's call of navigateToNorrilin with a callback that
 * prints what it receives, and the camera stand-in shown the example licence's front and back.
 */
@RunWith(RobolectricTestRunner::class)
class ProgramStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        println("Stand-in services on port ${StandInServer.start().port()}")
        // Read relative to this class's package; !! fails the run if a picture is absent.
        val front = javaClass.getResourceAsStream("licence-front.jpg")!!.readBytes()
        val back = javaClass.getResourceAsStream("licence-back.jpg")!!.readBytes()
        val received = ProgramFlow.run(front, back)
        if (received.isEmpty()) {
            println("React Native callback was not called (see the log above)")
            return
        }
        // single throws if the callback got more than one value.
        val base64 = received.single()
        // Resolved against the working directory.
        val file = File("target/norrilin-evaluated.jpg").absoluteFile
        // decode throws IllegalArgumentException on text that is not Base64.
        file.writeBytes(Base64.getDecoder().decode(base64))
        println("React Native callback received Base64 of length ${base64.length}: ${base64.take(60)}...")
        println("Decoded image written to $file")
    }
}
