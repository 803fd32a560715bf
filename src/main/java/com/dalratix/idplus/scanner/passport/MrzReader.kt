/*
 * Parses ICAO machine-readable zones from free OCR text. candidateLines filters lines and pads
 * them to a fixed width. readTd3 and readTd1 slide over consecutive candidates, map each field to
 * digits or letters, and return the first window whose check digits all hold. They return null
 * when no window passes.
 */
package com.dalratix.idplus.scanner.passport

import com.dalratix.idplus.model.MrzData
import com.dalratix.idplus.util.DOByymmddToDocumentDateBarcode
import com.dalratix.idplus.util.yymmddToDocumentDateBarcode

/**
 * Reads a machine-readable zone from OCR text: finds its lines, puts right the letters and digits
 * that OCR confuses by the field each character stands in, and accepts it only when its check
 * digits hold.
 */
internal object MrzReader {
    /**
     * Read by digits() and letters(); a character without an entry is kept as read, so real digits
     * and '<' pass through.
     */
    private val toDigit = HashMap<Char, Char>()
    private val toLetter = HashMap<Char, Char>()

    init {
        // Pairs of a letter and the digit it is taken for in a numeric field; the second list runs
        // the other way for alphabetic fields.
        for ((letter, digit) in listOf('O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1', 'Z' to '2', 'S' to '5', 'B' to '8', 'G' to '6')) {
            CharMapHelper.putAndReturn(digit, toDigit, letter, digit)
        }
        for ((digit, letter) in listOf('0' to 'O', '1' to 'I', '2' to 'Z', '5' to 'S', '8' to 'B', '6' to 'G')) {
            CharMapHelper.putAndReturn(letter, toLetter, digit, letter)
        }
    }

    /** Lines of the text that look like MRZ lines of this length, cleaned of spaces and OCR slips. */
    fun candidateLines(text: String, length: Int): List<String> =
        text.lines()
            .map { line -> line.uppercase().replace(" ", "").replace('«', '<').filter { it in 'A'..'Z' || it in '0'..'9' || it == '<' } }
            .filter { it.length in length - 2..length + 2 && it.count { c -> c == '<' } >= 2 }
            .map { it.take(length).padEnd(length, '<') }

    private fun digits(s: String) = s.map { toDigit[it] ?: it }.joinToString("")
    private fun letters(s: String) = s.map { toLetter[it] ?: it }.joinToString("")

    /**
     * Digits count 0-9, A-Z count 10-35, and anything else, '<' included, counts 0. Values are
     * weighted 7, 3, 1 repeating and the last digit of the sum is returned. For "520727":
     * 35+6+0+49+6+7 = 103, giving '3'.
     */
    fun checkDigit(s: String): Char {
        val weights = intArrayOf(7, 3, 1)
        var sum = 0
        s.forEachIndexed { i, c ->
            val value = when (c) {
                in '0'..'9' -> c - '0'
                in 'A'..'Z' -> c - 'A' + 10
                else -> 0
            }
            sum += value * weights[i % 3]
        }
        return '0' + sum % 10
    }

    /**
     * Text before the first "<<" is the surname and the rest the given names, with single '<'
     * turned into spaces: "SMITH<<JOHN<PAUL<<<" gives ("SMITH", "JOHN PAUL"). With no "<<" the
     * given names are empty.
     */
    private fun names(field: String): Pair<String, String> {
        val parts = field.trimEnd('<').split("<<", limit = 2)
        return Pair(parts[0].replace('<', ' ').trim(), parts.getOrElse(1) { "" }.replace('<', ' ').trim())
    }

    /** A passport's two lines of 44, or null when none pass their check digits. */
    fun readTd3(text: String): MrzData? {
        // candidateLines keeps lines of 42 to 46 characters after cleaning that have at least two
        // '<', then cuts or pads each to 44.
        val lines = candidateLines(text, 44)
        // Each candidate is paired with the next; fewer than two candidates gives null.
        for (i in 0 until lines.size - 1) {
            val l1 = lines[i]
            if (l1[0] != 'P') continue
            val raw = lines[i + 1]
            // Fields by position: number 0-8 as read, check 9, nationality 10-12, birth date and
            // check 13-19, sex 20, expiry and check 21-27, personal number 28-41, then two check
            // digits.
            val l2 = raw.substring(0, 9) + digits(raw.substring(9, 10)) + letters(raw.substring(10, 13)) +
                digits(raw.substring(13, 20)) + letters(raw.substring(20, 21)) + digits(raw.substring(21, 28)) +
                raw.substring(28, 42) + digits(raw.substring(42, 44))
            // The composite digit at 43 covers positions 0-9, 13-19 and 21-42.
            val ok = checkDigit(l2.substring(0, 9)) == l2[9] && checkDigit(l2.substring(13, 19)) == l2[19] &&
                checkDigit(l2.substring(21, 27)) == l2[27] &&
                checkDigit(l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, 43)) == l2[43]
            if (!ok) continue
            val line1 = l1.substring(0, 2) + letters(l1.substring(2, 5)) + letters(l1.substring(5))
            val (last, first) = names(line1.substring(5))
            return MrzData(
                documentType = line1.substring(0, 2).trimEnd('<'),
                issuingCountry = line1.substring(2, 5).trimEnd('<'),
                lastName = last,
                firstName = first,
                documentNumber = l2.substring(0, 9).trimEnd('<'),
                nationality = l2.substring(10, 13).trimEnd('<'),
                birthDate = l2.substring(13, 19).DOByymmddToDocumentDateBarcode(),
                sex = l2.substring(20, 21),
                expirationDate = l2.substring(21, 27).yymmddToDocumentDateBarcode(),
                personalNumber = l2.substring(28, 42).trimEnd('<'),
                mrzLines = listOf(line1, l2)
            )
        }
        return null
    }

    /** An ID card's three lines of 30, or null when none pass their check digits. */
    fun readTd1(text: String): MrzData? {
        val lines = candidateLines(text, 30)
        // Needs three consecutive candidates of 30; the third is used only for the names.
        for (i in 0 until lines.size - 2) {
            val r1 = lines[i]
            val r2 = lines[i + 1]
            // Line one: number 5-13, check 14, optional 15-29. Line two: birth 0-5 and check 6,
            // sex 7, expiry 8-13 and check 14, nationality 15-17, optional 18-28, composite 29.
            val l1 = r1.substring(0, 2) + letters(r1.substring(2, 5)) + r1.substring(5, 14) + digits(r1.substring(14, 15)) + r1.substring(15)
            val l2 = digits(r2.substring(0, 7)) + letters(r2.substring(7, 8)) + digits(r2.substring(8, 15)) +
                letters(r2.substring(15, 18)) + r2.substring(18, 29) + digits(r2.substring(29, 30))
            val ok = checkDigit(l1.substring(5, 14)) == l1[14] && checkDigit(l2.substring(0, 6)) == l2[6] &&
                checkDigit(l2.substring(8, 14)) == l2[14] &&
                checkDigit(l1.substring(5, 30) + l2.substring(0, 7) + l2.substring(8, 15) + l2.substring(18, 29)) == l2[29]
            if (!ok) continue
            val l3 = letters(lines[i + 2])
            val (last, first) = names(l3)
            return MrzData(
                documentType = l1.substring(0, 2).trimEnd('<'),
                issuingCountry = l1.substring(2, 5).trimEnd('<'),
                lastName = last,
                firstName = first,
                documentNumber = l1.substring(5, 14).trimEnd('<'),
                nationality = l2.substring(15, 18).trimEnd('<'),
                birthDate = l2.substring(0, 6).DOByymmddToDocumentDateBarcode(),
                sex = l2.substring(7, 8),
                expirationDate = l2.substring(8, 14).yymmddToDocumentDateBarcode(),
                personalNumber = l1.substring(15, 30).trimEnd('<'),
                mrzLines = listOf(l1, l2, l3)
            )
        }
        return null
    }
}
