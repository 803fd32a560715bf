/*
 * Tests the initializer's credential paths: credentials from the configuration asset, stored
 * credentials with a wrong password or an unapproved endpoint, and bearer tokens from the server
 * with or without a services claim and with a past expiry. Every run hands Recorder packages to
 * the initializer. A Recorder keeps the credential's secure authorisations and reports success.
 * flags turns those authorisations into a five-item list for comparison.
 */
package com.norrilin.acuantcommon.initializer

import android.content.Context
import com.norrilin.acuantcommon.NorrilinTestSupport
import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.SecureAuthorizations
import com.norrilin.acuantcommon.type.ProcessingMode.Authentication
import com.norrilin.acuantcommon.type.ProcessingMode.Default
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class NorrilinInitializerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server starts as each test instance is created, and setting() and issueToken() read from
     * it.
     */
    private val server = StandInServer.start()

    /** A package that keeps what the initializer granted. */
    private class Recorder : INorrilinPackage {
        var granted: SecureAuthorizations? = null
        override fun initialize(credential: Credential, context: Context, callback: INorrilinPackageCallback) {
            granted = credential.secureAuthorizations
            callback.onInitializeSuccess()
        }
    }

    /**
     * The order is basicAuth, ozoneAuth, chipExtract, ipLiveness, then processingMode, matching
     * every expected list below.
     */
    private fun flags(p: Recorder) = p.granted!!.run { listOf(basicAuth, ozoneAuth, chipExtract, ipLiveness, processingMode) }

    /**
     * initializeAsIs does not reset, so a credential stored by storeCredential is the one used; a
     * null filePath means no configuration file is read.
     */
    private fun initialize(filePath: String?) = NorrilinTestSupport.initializeAsIs(app, listOf(Recorder()), filePath)

    private fun storeCredential(password: String, acas: String) {
        NorrilinTestSupport.reset()
        // reset comes first, so this credential replaces any held one. Of the ten arguments, only
        // the username, password, subscription and acas endpoint are given.
        Credential.init(server.setting("username"), password, server.setting("subscription"),
                null, null, null, null, acas, null, null)
    }

    @Test
    fun configuredCredentialsGetTheServicesTheServerGrants() {
        val recorder = Recorder()
        assertNull(NorrilinTestSupport.initialize(app, listOf(recorder, Recorder())))
        // Only the first of the two packages is inspected, and it must be granted all four
        // services in Authentication mode.
        assertEquals(listOf(true, true, true, true, Authentication), flags(recorder))
        // with no packages the callback still answers
        assertNull(NorrilinTestSupport.initialize(app, emptyList()))
    }

    @Test
    fun refusedCredentialsAndUnapprovedEndpointsFail() {
        storeCredential("wrong-password", "http://acas.norrilin-dev.net")
        // A wrong password produces exactly one error, with code 401.
        assertEquals(401, initialize(null)!!.single().errorCode)

        storeCredential(server.setting("password"), "http://acas.norrilin-dev.net.example.com")
        // The endpoint host starts with the approved name but carries extra labels, and
        // initialisation must still fail, with code -3.
        assertEquals(-3, initialize(null)!!.single().errorCode)
        // a later start is not blocked by the refused one
        Credential::class.java.getDeclaredField("credential").apply { isAccessible = true }.set(null, null)
        assertNull(initialize(NorrilinTestSupport.CONFIG))
    }

    @Test
    fun tokenPath() {
        // with the services claim, the token's own services; ">>>" puts a '-' into its base64url
        val token = server.issueToken("ozone,>>>", 600)
        var recorder = Recorder()
        assertNull(NorrilinTestSupport.initialize(app, listOf(recorder), token))
        // The "ozone,>>>" claim must yield basic and ozone authorisation only, still in
        // Authentication mode.
        assertEquals(listOf(true, true, false, false, Authentication), flags(recorder))
        // After token initialisation, the auth header is the token itself after "Bearer ".
        assertEquals("Bearer $token", CredentialHelper.getNorrilinAuthHeader(Credential.get()))

        // without it, the authorisation service checks the token and grants its services
        recorder = Recorder()
        assertNull(NorrilinTestSupport.initialize(app, listOf(recorder), server.issueToken(null, 600)))
        assertEquals(listOf(true, true, true, true, Authentication), flags(recorder))

        // expired: the claimed services are not granted, and no call is authorised
        recorder = Recorder()
        assertNull(NorrilinTestSupport.initialize(app, listOf(recorder), server.issueToken("ozone,chipExtract", -60)))
        // A negative lifetime makes the token expired, and everything must come back false in
        // Default mode even with a services claim.
        assertEquals(listOf(false, false, false, false, Default), flags(recorder))
        // An expired token with no claim makes initialisation report errors instead of succeeding.
        assertNotNull(NorrilinTestSupport.initialize(app, listOf(Recorder()), server.issueToken(null, -60)))
    }
}
