/*
 * Checks MrzReader on recognised text: a passport's two lines, a line whose check digits fail, and
 * an ID card's three lines.
 */
package com.dalratix.idplus.scanner.passport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MrzReaderTest {
    @Test
    fun readsAPassportMrzThroughOcrSlipsInItsFields() {
        // Text lines come before the MRZ, a 0 stands for O in the nationality, and a stray space
        // sits in the second line; the reader is expected to get past all three.
        val text = "PASSPORT\nSurname ERIKSSON\nP<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UT07408122F 1204159ZE184226B<<<<<10"
        val mrz = MrzReader.readTd3(text)!!
        assertEquals("UTO", mrz.nationality)
        assertEquals("L898902C3", mrz.documentNumber)
        assertEquals("ZE184226B", mrz.personalNumber)
        assertEquals("1974", mrz.birthDate!!.year)
        assertEquals("2012", mrz.expirationDate!!.year)
    }

    @Test
    fun aLineWhoseCheckDigitsDoNotHoldIsNotTaken() {
        // The birth date reads 740813 instead of 740812, so that field's check digit no longer
        // matches and readTd3 gives null.
        val text = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408132F1204159ZE184226B<<<<<10"
        assertNull(MrzReader.readTd3(text))
    }

    @Test
    fun readsAnIdCardsThreeLines() {
        val text = "I<UTOD231458907<<<<<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<6\nERIKSSON<<ANNA<MARIA<<<<<<<<<<"
        val mrz = MrzReader.readTd1(text)!!
        assertEquals("D23145890", mrz.documentNumber)
        assertEquals("ERIKSSON", mrz.lastName)
        assertEquals("ANNA MARIA", mrz.firstName)
        assertEquals("F", mrz.sex)
    }
}
