/*
 * Turns six-character date strings with a two-digit year into Date values by picking a century
 * relative to a supplied current date. isExpired and getAge compare such dates with the current
 * date field by field. Both return null when either date is null.
 */
package com.norrilin.acuantechipreader.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class NorrilinDateParser {
    companion object {

        fun isExpired(current: Date?, expiration: Date?): Boolean? {
            if (current == null || expiration == null) {
                return null
            }
            // Compares year, then month, then day of month, so time of day is ignored. An
            // expiration on the same day as current returns false.
            val cal = Calendar.getInstance()
            cal.time = current
            val currentYear = cal.get(Calendar.YEAR)
            val currentDate = cal.get(Calendar.DATE)
            val currentMonth = cal.get(Calendar.MONTH)
            cal.time = expiration
            val cardExpYear = cal.get(Calendar.YEAR)
            val cardExpDate = cal.get(Calendar.DATE)
            val cardExpMonth = cal.get(Calendar.MONTH)
            if (cardExpYear < currentYear) {
                return true
            } else if (cardExpYear == currentYear) {
                if (cardExpMonth < currentMonth) {
                    return true
                } else if ((cardExpMonth == currentMonth) && (cardExpDate < currentDate)) {
                    return true
                }
            }
            return false
        }

        fun getAge(current: Date?, dob: Date?): Int? {
            if (current == null || dob == null) {
                return null
            }
            val cal = Calendar.getInstance()
            cal.time = current
            val currentYear = cal.get(Calendar.YEAR)
            val currentDate = cal.get(Calendar.DATE)
            val currentMonth = cal.get(Calendar.MONTH)
            cal.time = dob
            val cardDobYear = cal.get(Calendar.YEAR)
            val cardDobDate = cal.get(Calendar.DATE)
            val cardDobMonth = cal.get(Calendar.MONTH)

            // Starts from the difference in years and subtracts one if the birthday has not yet
            // come in the current year.
            var age = currentYear - cardDobYear

            if (currentMonth < cardDobMonth) {
                age--
            } else if (currentMonth == cardDobMonth && currentMonth == Calendar.FEBRUARY && cardDobDate == 29 && !GregorianCalendar().isLeapYear(currentYear)) {
                if (currentDate < 28) age--
            } else if (currentMonth == cardDobMonth && currentDate < cardDobDate) {
                age--
            }
            // A negative age means the birth year was placed a century too late. For example,
            // birth year 2030 against current 2025 gives -5, which becomes 95.
            if (age < 0){
                age += 100
            }

            return age
        }

        fun parseDobDate(current: Date?, date: String): Date? {
            try {
                val cal = Calendar.getInstance()
                cal.time = current
                // The input is read as two-digit year, month and day, and a century is prefixed to
                // form yyyyMMdd.
                val currentCentury = cal.get(Calendar.YEAR) / 100
                val currentTwoDigitYear = cal.get(Calendar.YEAR) % 100
                var dateFormatted = ""
                val twoDigitDob = date.substring(0, 2).toInt()
                // Years above the current two-digit year go to the previous century. With current
                // year 2025, "990101" becomes 19990101 and "100101" becomes 20100101.
                dateFormatted = if (twoDigitDob > currentTwoDigitYear) {
                    "" + (currentCentury - 1) + date
                } else {
                    "" + currentCentury + date
                }
                return SimpleDateFormat("yyyyMMdd", Locale.US)
                    .parse(dateFormatted)

            } catch (e: Exception) {
                // Any exception, such as from a string shorter than two characters or a
                // non-numeric year, ends as null.
                return null
            }
        }

        fun parseExpDate(current: Date?, date: String): Date? {
            try {
                val cal = Calendar.getInstance()
                cal.time = current
                val currentCentury = cal.get(Calendar.YEAR) / 100
                // Moving the threshold 20 years ahead keeps expiration years up to 20 years in the
                // future in the current century.
                val currentTwoDigitYear = cal.get(Calendar.YEAR) % 100 + 20 //add 20 for rollover
                var dateFormatted = ""
                if (currentTwoDigitYear < 100) {
                    val twoDigitExp = date.substring(0, 2).toInt()
                    // With current year 2025 the threshold is 45, so "300101" becomes 20300101 and
                    // "500101" becomes 19500101.
                    dateFormatted = if (twoDigitExp > currentTwoDigitYear) {
                        "" + (currentCentury - 1) + date
                    } else {
                        "" + currentCentury + date
                    }
                } else {
                    val twoDigitExp = date.substring(0, 2).toInt()
                    // When the shifted value reaches 100 (a current two-digit year of 80 or more),
                    // the window crosses into the next century. With current year 2085 the
                    // threshold is 5, so "900101" becomes 20900101 and "030101" becomes 21030101.
                    dateFormatted = if (twoDigitExp > (currentTwoDigitYear - 100)) {
                        "" + (currentCentury) + date
                    } else {
                        "" + (currentCentury + 1) + date
                    }
                }

                return SimpleDateFormat("yyyyMMdd", Locale.US)
                    .parse(dateFormatted)
            } catch (ex: Exception) {
            }
            // Reached only after the empty catch, so any parse failure returns null.
            return null
        }
    }
}
