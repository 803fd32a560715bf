/*
 * Checks that creating an ActivityUtils activity reads the configuration asset into
 * SDKAppDataPublic.config. The activity's config property must be that same object, and it must
 * hold the asset's document and selfie flags and timeouts.
 */
package com.dalratix.idplus.util

import com.dalratix.idplus.SDKAppDataPublic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityUtilsTest {
    @Test
    fun readConfigFillsTheSharedConfigFromTheAsset() {
        // Clearing the shared config first proves that create() loads it, rather than a value left
        // over from an earlier test.
        SDKAppDataPublic.config = null
        // Only create() runs, so the loading must happen in onCreate.
        val activity = Robolectric.buildActivity(ActivityUtils::class.java).create().get()

        val config = activity.config
        assertSame(SDKAppDataPublic.config, config)
        val document = config!!.config!!.document!!
        assertEquals(true, document.barcode_check)
        assertEquals(true, document.document_show_confirmation_screen)
        assertEquals(false, document.only_manual_capture)
        assertEquals(false, document.object_detector_enabled)
        assertEquals(10, document.manual_timeout)
        val selfie = config.config!!.selfie!!
        assertEquals(true, selfie.selfie_show_confirmation_screen)
        assertEquals(false, selfie.selfie_manual_capture)
        assertEquals(10, selfie.selfie_manual_timeout)
    }
}
