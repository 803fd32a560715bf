/*
 * Unit tests pinning how AssuranceType.fromName and Intent.fromName map strings to constants.
 */
package auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AuthNamesTest {
    @Test
    fun assuranceTypeMatchesConstantNamesOnly() {
        assertEquals(AssuranceType.LIVENESS, AssuranceType.fromName("liveness"))
        assertEquals(AssuranceType.GENUINE_PRESENCE_ASSURANCE, AssuranceType.fromName("Genuine_Presence_Assurance"))
        assertNull(AssuranceType.fromName("genuine_presence"))
        assertNull(AssuranceType.fromName(""))
        assertNull(AssuranceType.fromName(null))
    }

    @Test
    fun intentFallsBackToVerify() {
        assertEquals(Intent.ID_MATCH, Intent.fromName("id_match"))
        assertEquals("enrol", Intent.fromName("ENROL").toString())
        assertEquals(Intent.VERIFY, Intent.fromName("unknown"))
        assertEquals(Intent.VERIFY, Intent.fromName(null))
    }
}
