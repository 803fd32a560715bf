/*
 * Checks that toJSON gives a JSON object with the error's class name as type and its message as
 * message.
 */
package com.dalratix.idplus.error

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DalratixSdkErrorTest {
    @Test
    fun toJsonGivesTypeAndMessage() {
        val json = JSONObject(DalratixSdkError("Scan cancelled by user").toJSON())
        assertEquals("com.dalratix.idplus.error.DalratixSdkError", json.getString("type"))
        assertEquals("Scan cancelled by user", json.getString("message"))

        // Quotes, a newline and a backslash must survive JSON escaping; the message is the cause's
        // toString, class name included.
        val cause = IOException("bad \"key\"\nat C:\\tmp")
        assertEquals(cause.toString(), JSONObject(DalratixSdkError(cause).toJSON()).getString("message"))
    }
}
