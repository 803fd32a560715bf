/*
 * Helpers for a document-scanning flow that share no state: camera-rotation math, view and dialog
 * helpers, key-presence checks, a connectivity probe and a LiveData AND-combiner. Licence barcodes
 * from ML Kit become BarcodeData through toBarcodeData, which runs AAMVA text through DLParser or
 * reads ML Kit's own licence fields. Both paths store dates as DocumentDateBarcode string triples.
 * Many other functions here parse date strings of several layouts into DocumentDate or
 * DocumentDateBarcode, or format them back to "MM/dd/yyyy" or "yyyy-MM-dd". They map two-digit
 * years to 19yy or 20yy by comparing with the current calendar year.
 */
package com.dalratix.idplus.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.databinding.BindingAdapter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.google.mlkit.vision.barcode.Barcode
import com.ajohnson.dlparserkotlin.models.License
import com.ajohnson.dlparserkotlin.parsers.DLParser
import com.dalratix.idplus.error.DalratixSdkError
import com.dalratix.idplus.error.DocumentScanError
import com.dalratix.idplus.model.BarcodeData
import com.dalratix.idplus.model.DocumentDate
import com.dalratix.idplus.model.DocumentDateBarcode
import com.dalratix.idplus.sdk.release.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Returns the clockwise rotation to apply to the front camera's image for the current display
 * rotation, or 0 when no camera matches or any lookup throws.
 */
fun Activity.getCameraFrontRotation(): Float {
    var rotate = 0f
    val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
    try {
        val cameraIdList = manager.cameraIdList
        for (cameraId in cameraIdList) {
            val cameraCharacteristics = manager.getCameraCharacteristics(cameraId)
            val lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
            if (lensFacing != null && (lensFacing) == CameraMetadata.LENS_FACING_FRONT) {
                // Only a front lens whose id parses to 1 is used; a non-numeric id throws
                // NumberFormatException, which the catch turns into 0.
                if (Integer.parseInt(cameraId) == 1) {
                    var rotation = 0
                    var degrees = 0f

                    //Get current camera info to know the orientation
                    val info = Camera.CameraInfo()
                    Camera.getCameraInfo(Integer.parseInt(cameraId), info)

                    rotation = (this.windowManager.defaultDisplay.rotation)

                    //Get the degrees from the rotation
                    when (rotation) {
                        Surface.ROTATION_0 -> degrees = 0f
                        Surface.ROTATION_90 -> degrees = 90f
                        Surface.ROTATION_180 -> degrees = 180f
                        Surface.ROTATION_270 -> degrees = 270f
                    }

                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        //Calculate the front camera rotation
                        rotate = (info.orientation + degrees) % 360
                        rotate = (360 - rotate) % 360

                    } else {//Back camera
                        rotate = (info.orientation - degrees + 360) % 360
                    }
                    return rotate
                }
            }
        }
    } catch (e: Exception) {
        return rotate
    }
    return rotate

}

/**
 * Uses the first camera whose facing is back or unreported, and returns its sensor orientation
 * minus the display rotation, or 0 if there is no such camera or a lookup throws.
 */
fun Activity.getCameraRotation(): Float {

    val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager

    try {
        val cameraIdList = manager.cameraIdList
        for (cameraId in cameraIdList) {
            val cameraCharacteristics = manager.getCameraCharacteristics(cameraId)
            val lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
            if (lensFacing == null || lensFacing == CameraMetadata.LENS_FACING_BACK) {
                // A camera without SENSOR_ORIENTATION makes the !! throw, and the catch below
                // returns 0.
                val currentOrientation : Int = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display: Display = wm.defaultDisplay
                var degrees = 0
                when (display.rotation) {
                    Surface.ROTATION_0 -> degrees = 0
                    Surface.ROTATION_90 -> degrees = 90
                    Surface.ROTATION_180 -> degrees = 180
                    Surface.ROTATION_270 -> degrees = 270
                    else -> {}
                }

                var calculatedOrientation: Float
                if (lensFacing == CameraMetadata.LENS_FACING_FRONT) {
                    calculatedOrientation = (((currentOrientation + degrees - 360) % 360 + 360) % 360).toFloat()
                } else { // back-facing
                    // Example: sensor 90 with the display at ROTATION_270 gives (90 - 270 + 360) %
                    // 360 = 180; adding 360 before the modulo keeps the result in 0..359.
                    calculatedOrientation = ((currentOrientation - degrees + 360) % 360).toFloat()
                }
                return calculatedOrientation
            }
        }
    } catch (e: Exception) {
        return 0f
    }
    return 0f
}

@BindingAdapter("android:isVisible")
fun View.setIsVisible(visible: Boolean) {
    // False makes the view INVISIBLE, so it still takes up layout space; compare setIsGone.
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

@BindingAdapter("android:isGone")
fun View.setIsGone(visible: Boolean) {
    // Here false means GONE, so the view also gives up its layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

@BindingAdapter("android:isEnabled")
fun View.setIsEnabled(enabled: Boolean) {
    isEnabled = enabled
}

/**
 * Returns an error message when the key is null, empty or whitespace-only, and null when it is
 * present.
 */
fun verifyDalratixPublicKey(clientApiKey: String? = null): String? {
    var missingKey = ""
    if (clientApiKey.isNullOrBlank()) {
        missingKey = "dalratixPublicKey"
    }
    return if (missingKey.isNotBlank()) {
        "LicenseValidationError: Missing $missingKey"
    } else null
}

/**
 * Unlike verifyDalratixPublicKey, only null is rejected; an empty or blank key returns null and
 * passes.
 */
fun verifyIdPlusKey(clientApiKey: String?): String? {
    var missingKey = ""
    if (clientApiKey == null) {
        missingKey = "idPlusAuthKey"
    }
    return if (missingKey.isNotBlank()) {
        "LicenseValidationError: Missing $missingKey"
    } else null
}

/**
 * Takes the last token as the surname and strips it from license.firstName. Example: firstName
 * "ANNA MARIE SMITH" gives "ANNA MARIE " after removing "SMITH", then "ANNA MARIE" once the
 * trailing space goes. A null list gives null.
 */
fun getNames(splitNames: List<String>?, license: License): String? {
    val lastName = splitNames?.get(splitNames.size - 1) ?: return null
    return license.firstName?.removeSuffix(lastName)?.removeSuffix(" ")
}

/**
 * Last space-separated token of the name, or null when the list is null; a split never yields an
 * empty list, so get(size - 1) has an element.
 */
fun getLastName(splitNames: List<String>?): String? {
    return splitNames?.get(splitNames.size - 1)
}

/**
 * The holder data of a licence barcode: parsed from its AAMVA text (TYPE_TEXT) or taken from the
 * fields ML Kit read (TYPE_DRIVER_LICENSE). Other barcode types carry no licence data: null.
 */
fun Barcode.toBarcodeData(): BarcodeData? =
    when (valueType) {
        Barcode.TYPE_TEXT -> rawValue?.let { dlData ->
            val dlParser = DLParser(dlData)
            val license =
                dlParser.parse()
            // Split only matters when the parser returns the same string for first and last name.
            // The last token then becomes lastName and the rest firstName; if both are null, both
            // fields come out null.
            val firstNames = license.firstName?.split(" ")
            BarcodeData(
                firstName = if (license.firstName == license.lastName) {
                    getNames(
                        firstNames,
                        license
                    )
                } else {
                    license.firstName
                },
                lastName = if (license.firstName == license.lastName) {
                    getLastName(
                        firstNames
                    )
                } else {
                    license.lastName
                },
                addressStreet = license.streetAddress,
                addressCity = license.city,
                addressState = license.state,
                addressCountry = license.country?.rawValue?.getIso(),
                addressZip = license.postalCode?.filter { it.isDigit() },
                mrzLine1 = null,
                birthDate = license.birthdate?.toDocumentDateBarcode(),
                expirationDate = license.expirationDate?.toDocumentDateBarcode(),
                issueDate = license.issuedDate?.toDocumentDateBarcode(),
                licenseNumber = license.licenseNumber
            )
        }
        Barcode.TYPE_DRIVER_LICENSE -> BarcodeData(
            firstName = driverLicense?.firstName,
            lastName = driverLicense?.lastName,
            addressStreet = driverLicense?.addressStreet,
            addressCity = driverLicense?.addressCity,
            addressState = driverLicense?.addressState,
            addressCountry = driverLicense?.issuingCountry?.getIso(),
            addressZip = driverLicense?.addressZip?.filter { it.isDigit() },
            mrzLine1 = null,
            birthDate = driverLicense?.birthDate?.parseDateBarcode(),
            expirationDate = driverLicense?.expiryDate?.parseDateBarcode(),
            issueDate = driverLicense?.issueDate?.parseDateBarcode(),
            licenseNumber = driverLicense?.licenseNumber
        )
        else -> null
    }

/**
 * True when the height/width ratio is under 2 or the screen is below 720x1280. Example: 1080x1920
 * gives 1.78 and is tiny; 1080x2340 gives 2.17, meets both minimums and is not.
 */
fun isTinyScreen(activity: Activity): Boolean {
    val metrics = DisplayMetrics()
    activity.windowManager.defaultDisplay.getMetrics(metrics)
    val dHeight = metrics.heightPixels
    val dWidth = metrics.widthPixels
    return dHeight.toDouble() / dWidth < 2 || (dWidth < 720 || dHeight < 1280)
}

fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // The prefix test is case-sensitive. Manufacturer "abc" with model "x1" gives "Abc x1"; with
    // model "abc x1" only the model is used, giving "Abc X1".
    return if (model.startsWith(manufacturer)) {
        capitalize(model)
    } else {
        capitalize(manufacturer) + " " + model
    }
}

/**
 * Upper-cases the first letter of each whitespace-separated word and leaves everything else
 * unchanged. Leading non-letters do not reset the flag, so "1st place" becomes "1St Place".
 */
fun capitalize(str: String): String {
    if (TextUtils.isEmpty(str)) {
        return str
    }
    val arr = str.toCharArray()
    var capitalizeNext = true
    val phrase = StringBuilder()
    for (c in arr) {
        if (capitalizeNext && Character.isLetter(c)) {
            phrase.append(Character.toUpperCase(c))
            capitalizeNext = false
            continue
        } else if (Character.isWhitespace(c)) {
            capitalizeNext = true
        }
        phrase.append(c)
    }

    return phrase.toString()
}

/**
 * Maps an ISO 3166 alpha-3 code to its alpha-2 code by scanning every country the JVM knows, e.g.
 * "USA" to "US". An unmatched string is returned unchanged and null becomes "".
 */
internal fun String?.getIso() : String {
    val countries = Locale.getISOCountries()
    for (countryCode in countries) {
        val locale = Locale("en", countryCode)
        val iso3 = locale.isO3Country
        if (this == iso3) {
            return locale.country
        }
    }
    if (this != null) {
        return this
    }
    return ""
}

/**
 * Reads a YYMMDD string; the two-digit year is prefixed with 20, so "240312" gives ("2024", "03",
 * "12"). Input shorter than six characters or a non-numeric year throws.
 */
fun String.yymmddToDocumentDateBarcode(): DocumentDateBarcode {
    //Handle today's date
    var year = substring(0, 2)
    val calendar: Calendar = Calendar.getInstance()
    if (Integer.parseInt(year) > 1900 && Integer.parseInt(year) <= calendar.get(Calendar.YEAR)){
        year = year
    } else {
        year = (Integer.parseInt(year) + 2000).toString()
    }
    val month = substring(2, 4)
    val day = substring(4, 6)
    return DocumentDateBarcode(year, month, day)
}

fun String.parseDateBarcode() : DocumentDateBarcode {

    // The first four digits decide the layout: above 1300 they are a year (YYYYMMDD), otherwise
    // MMDD (MMDDYYYY). Example: "19900215" reads 1990 as the year, while "02151990" reads 215 and
    // is MMDDYYYY; both give ("1990", "02", "15").
    val format =
        when (substring(0, 4).toInt() > 1300) {
            true -> "Other"
            else -> "ISO"
        }
    var year = "0"
    var month = "0"
    var day = "0"
    if (format == "ISO") {
        year = substring(4, 8)
        month = substring(0, 2)
        day = substring(2, 4)
    } else {
        year = substring(0, 4)
        month = substring(4, 6)
        day = substring(6, 8)
    }
    return  DocumentDateBarcode(year, month, day)

}

/**
 * Date Format can be either ISO (MMDDYYYY) OR Other (YYYYMMDD)
 * ISO - limit is MMMM will only be 01-12
 * Other - limit is YYYY > 1300
 */
fun String.parseDate(): DocumentDate {

    val format =
        when (substring(0, 4).toInt() > 1300) {
            true -> "Other"
            else -> "ISO"
        }

    //Handle today's date
    val calendar: Calendar = Calendar.getInstance()

    var year = 0
    var month = 0
    var day = 0

    // Same layout rule as parseDateBarcode, but parts become Ints, so leading zeros go: "02151990"
    // gives DocumentDate(1990, 2, 15). Short or non-numeric input throws.
    if (format == "ISO"){
        year = substring(4, 8).toInt()
        month = substring(0, 2).toInt()
        day = substring(2, 4).toInt()
    } else {
        year = substring(0, 4).toInt()
        month = substring(4, 6).toInt()
        day = substring(6, 8).toInt()
    }

    calendar.set(year, month - 1, day, 0, 0, 0)
    return DocumentDate((year), (month), (day))

}

/**
 * Empty input returns null; any other string shorter than eight characters throws.
 */
fun String.yyyymmddToDocumentDateBarcode(): DocumentDateBarcode? {
    //Handle today's date
    if (this.isEmpty()) {
        return null
    }

    var year = this.substring(0, 4)
    val calendar = Calendar.getInstance()
    // A year between 1901 and the current year is kept, a year below 1900 gets 2000 added ("0085"
    // becomes "2085"), and any other year is reparsed and kept.
    if (Integer.parseInt(year) > 1900 && Integer.parseInt(year) <= calendar[Calendar.YEAR]) {
        year = year
    } else if (Integer.parseInt(year) < 1900) {
        year = (Integer.parseInt(year) + 2000).toString()
    } else {
        year = Integer.parseInt(year).toString()
    }
    val month = this.substring(4, 6)
    val day = this.substring(6, 8)
    return DocumentDateBarcode(year, month, day)
}


/**
 * True only for VISIBLE. Only this view's own visibility is checked, not that of its parents.
 */
val View.isFullVisible: Boolean
    get() = !(this.visibility == View.INVISIBLE || this.visibility == View.GONE)

/**
 * Reads "MM/dd/yyyy" by position: month at 0..2, day at 3..5, year from the last four characters.
 * "02/15/1990" gives (1990, 2, 15), and any failure gives (0, 0, 0).
 */
fun String.getDocumentDate() : DocumentDate {
    return try {
        val monthPattern = "MM"
        val dayPattern = "dd"
        val format = "$monthPattern/$dayPattern/yyyy"

        val year = takeLast(4).toInt()

        val month = substring(format.indexOf(monthPattern), format.indexOf(monthPattern) + 2).toInt()
        val day = substring(format.indexOf(dayPattern), format.indexOf(dayPattern) + 2).toInt()
        DocumentDate(year, month, day)
    } catch (e:Exception){
        DocumentDate(0,0,0)
    }
}

//Handle date for barcode
fun String.getBarcodeDocumentDate() : DocumentDate {
    return try {
        val monthPattern = "MM"
        val dayPattern = "dd"
        val yearPattern = "yyyy"
        // Offsets in "yyyyMMdd" are year 0..4, month 4..6, day 6..8, so "19900215" gives (1990, 2,
        // 15).
        val format = "$yearPattern$monthPattern$dayPattern"

        val year = substring(format.indexOf(yearPattern), format.indexOf(yearPattern) + 4).toInt()
        val month = substring(format.indexOf(monthPattern), format.indexOf(monthPattern) + 2).toInt()
        val day = substring(format.indexOf(dayPattern), format.indexOf(dayPattern) + 2).toInt()
        DocumentDate(year, month, day)
    } catch (e:Exception){
        DocumentDate(0,0,0)
    }

}

/**
 * Two-digit birth years go to 1900s or 2000s depending on whether 20yy would be in the future:
 * "850312" gives 1985, and "050312" gives 2005 in any current year from 2005 through 2084.
 */
fun String.DOByymmddToDocumentDateBarcode(): DocumentDateBarcode {
    //Handle today's date
    var year = this.substring(0, 2)
    val calendar: Calendar = Calendar.getInstance()
    if (Integer.parseInt(year) > 1900 && Integer.parseInt(year) <= calendar.get(Calendar.YEAR)){
        year = year
    } else if (Integer.parseInt(year) + 2000 > calendar.get(Calendar.YEAR)) {
        year = (Integer.parseInt(year) + 1900).toString()
    } else {
        year = (Integer.parseInt(year) + 2000).toString()
    }

    val month = this.substring(2, 4)
    val day = this.substring(4, 6)
    return DocumentDateBarcode(year, month, day)
}

fun String.getDocumentDateBarcode() : DocumentDateBarcode {
    return try {
        val monthPattern = "MM"
        val dayPattern = "dd"
        val yearPattern = "yyyy"
        // Offsets in "yyyy-MM-dd" are year 0..4, month 5..7, day 8..10. Parts stay strings, and a
        // failure gives ("0", "0", "0").
        val format = "$yearPattern-$monthPattern-$dayPattern"

        val year = substring(format.indexOf(yearPattern), format.indexOf(yearPattern) + 4)
        val month = substring(format.indexOf(monthPattern), format.indexOf(monthPattern) + 2)
        val day = substring(format.indexOf(dayPattern), format.indexOf(dayPattern) + 2)
        DocumentDateBarcode(year,month,day)
    } catch (e:Exception){
        DocumentDateBarcode("0","0","0")
    }

}

/**
 * Resolves the year like DOByymmddToDocumentDateBarcode and formats it as "MM/dd/yyyy". Example:
 * DocumentDate(85, 3, 12) gives "03/12/1985". The time of day stays at the current time but is not
 * printed.
 */
fun DocumentDate.documentDateToString(): String? {
    return try {
        val cal = Calendar.getInstance()

        val validYear = when {
            (year > 1900 && year <= cal[Calendar.YEAR]) -> year
            (year + 2000 > cal[Calendar.YEAR]) -> year + 1900
            else -> (year + 2000)
        }
        // Kotlin's indexed set calls Calendar.set(year, month, date), and Calendar months are
        // 0-based, hence the minus one.
        cal[validYear, month - 1] = day
        val format = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
        format.format(cal.time)
    } catch (e: Exception) {
        null
    }
}

/**
 * Year rule: 1901..current is kept, and a two-digit year goes to 20yy unless that is in the
 * future, then to 19yy. Example: "85" gives 1985 and "1990" stays 1990. A non-numeric field
 * returns null.
 */
fun DocumentDateBarcode.documentDateToString(): String? {
    //Converts any possible variations in year to yyyy before formatting.
    return try {
        val cal = Calendar.getInstance()

        cal.set(
            Integer.parseInt(
                when {
                    (Integer.parseInt(year) > 1900 && Integer.parseInt(year) <= cal[Calendar.YEAR]) -> year
                    ((Integer.parseInt(year) + 2000) > cal[Calendar.YEAR]) ->
                        when {
                            ((Integer.parseInt(year) + 1900) > cal[Calendar.YEAR]) -> Integer.parseInt(
                                year
                            ).toString()
                            else -> (Integer.parseInt(year) + 1900).toString()
                        }
                    else -> (Integer.parseInt(year) + 2000).toString()
                }
            ),
            Integer.parseInt(month) - 1,
            Integer.parseInt(day)
        )
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        format.format(cal.time)
    } catch (e: Exception) {
        null
    }
}

/**
 * Zero-pads each field, so a date in March gives month "03"; Calendar.MONTH is 0-based, hence the
 * plus one. The fields come from the default time zone.
 */
fun Date.toDocumentDateBarcode(): DocumentDateBarcode {
    val calendar = Calendar.getInstance()
    calendar.time = this
    val year = String.format("%04d", calendar.get(Calendar.YEAR));
    val month = String.format("%02d", calendar.get(Calendar.MONTH)+1);
    val day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
    return DocumentDateBarcode(year,month,day)
}

fun DocumentDateBarcode.toString(): String {
    // Joins the stored strings as they are, with no padding or year adjustment.
    return "$year-$month-$day"
}

/**
 * Compares the stored numeric year, month and day with today, most significant field first;
 * today's date itself is not in the future. A non-numeric field throws.
 */
fun DocumentDateBarcode.isFuture(): Boolean {
    val calendar = Calendar.getInstance()
    return when {
        Integer.parseInt(year) > calendar[Calendar.YEAR] -> true
        // Calendar.MONTH is 0-based and the document's month 1-based.
        Integer.parseInt(year) == calendar[Calendar.YEAR] && Integer.parseInt(month) > calendar[Calendar.MONTH] + 1 -> true
        Integer.parseInt(year) == calendar[Calendar.YEAR]
                && Integer.parseInt(month) == calendar[Calendar.MONTH] + 1
                && Integer.parseInt(day) > calendar[Calendar.DAY_OF_MONTH] -> true
        else -> false
    }
}

fun DocumentDate.documentDateToAPIString(): String? {

    return try {
        val cal = Calendar.getInstance()
        val currentYear = cal[Calendar.YEAR]
        cal[this.year, this.month] = this.day

        // Same year resolution as documentDateToString; only the output format differs,
        // "yyyy-MM-dd". Example: DocumentDate(5, 1, 2) gives "2005-01-02" in any current year from
        // 2005 through 2084.
        val validYear = when {
            (this.year > 1900 && this.year <= currentYear) -> this.year
            (this.year + 2000 > currentYear) -> this.year + 1900
            else -> (this.year + 2000)
        }
        cal[validYear, month - 1] = day
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        format.format(cal.time)
    } catch (e: Exception) {
        null
    }
}

fun DocumentDateBarcode.documentDateBarcodeToAPIString(): String? {
    //Converts any possible variations in year to yyyy before formatting.
    return try {
        val cal = Calendar.getInstance()
        val currentYear = cal[Calendar.YEAR]
        cal.set(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day))

        // A two-digit year becomes 19yy when 20yy would be after the current year and 20yy
        // otherwise; month is shifted to Calendar's 0-based form. A parse failure returns null.
        cal.set(
            Integer.parseInt(
                when {
                    (Integer.parseInt(year) > 1900 && Integer.parseInt(year) <= currentYear) -> year
                    ((Integer.parseInt(year) + 2000) > currentYear) -> (Integer.parseInt(year) + 1900).toString()
                    else -> (Integer.parseInt(year) + 2000).toString()
                }
            ),
            Integer.parseInt(month) - 1,
            Integer.parseInt(day)
        )
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        format.format(cal.time)
    } catch (e: Exception) {
        null
    }
}

fun TextView.underline() {
    // ORs the flag in, so any other paint flags already set are kept.
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

fun TextView.setCountdownText(millisUntilFinished: Long) {
    // Rounds to the nearest whole second, with halves going up: 1500 ms shows "2" and 1499 ms
    // shows "1".
    text = (millisUntilFinished / 1000.0).roundToInt().toString()
}

fun DocumentDate.getYearFromDocumentDate(): Int? {
    return try {
        val calendar = Calendar.getInstance()
        // Treats the year as two-digit: 85 gives 1985 and 5 gives 2005, wherever 20yy would pass
        // the current year.
        if ((year + 2000 > calendar[Calendar.YEAR])) {
            year + 1900
        } else {
            (year + 2000)
        }
    } catch (e: Exception) {
        null
    }
}
fun DocumentDateBarcode.getYearFromDocumentDate(): Int? {
    return try {
        val calendar = Calendar.getInstance()
        // Keeps a four-digit year from 1901 to the current year; other values get the two-digit
        // 19yy/20yy rule. A non-numeric year returns null.
        when {
            (Integer.parseInt(year) > 1900 && Integer.parseInt(year) <= calendar[Calendar.YEAR]) -> Integer.parseInt(year)
            (Integer.parseInt(year) + 2000 > calendar[Calendar.YEAR]) -> Integer.parseInt(year) + 1900
            else -> Integer.parseInt(year) + 2000
        }
    } catch (e: Exception) {
        null
    }
}

fun showDialog(activity: Activity,
               title: String? = null,
               message: String? = null,
               positive:String? = null,
               negative:String? = null,
               error: DalratixSdkError = DocumentScanError("Scan cancelled by user")) {
    // The dialog cannot be dismissed by back or outside taps; only its buttons close it.
    val dialog = Dialog(activity, R.style.WideDialog)
    dialog.setCancelable(false)
    dialog.setContentView(R.layout.custom_dialog)
    val alertTitle = dialog.findViewById<View>(R.id.title) as TextView
    val alertMessage = dialog.findViewById<View>(R.id.message) as TextView

    // A null title or message hides its view but keeps its space (INVISIBLE); a null button label
    // removes the button entirely (GONE).
    title?.let { alertTitle.text = it } ?: run {
        alertTitle.setIsVisible(false)
    }

    message?.let { alertMessage.text = it } ?: run {
        alertMessage.setIsVisible(false)
    }

    val noBtn = dialog.findViewById<View>(R.id.negativeButton) as Button
    negative?.let { noBtn.text = it } ?: run {
        noBtn.setIsGone(false)
    }

    // The negative button only closes the dialog, and the activity keeps running.
    noBtn.setOnClickListener {
        dialog.dismiss()
    }

    val yesBtn = dialog.findViewById<View>(R.id.positiveButton) as Button
    positive?.let { yesBtn.text = it } ?: run {
        yesBtn.setIsGone(false)
    }

    // The positive button ends the activity with RESULT_CANCELED and the error's JSON under the
    // "error" extra. The dialog is dismissed before finish() is called.
    yesBtn.setOnClickListener {
        val resultIntent = Intent()
        resultIntent.putExtra("error", error.toJSON())
        activity.setResult(Activity.RESULT_CANCELED, resultIntent)
        dialog.dismiss()
        activity.finish()
    }

    dialog.show()
}

/**
 * A 100 ms pulse at default strength on API 26 and up; on older versions nothing happens. The app
 * needs the VIBRATE permission.
 */
fun Context.vibrateOnDetection() {
    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}

fun isNetworkAvailable(context: Context): Boolean {
    var result = false
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    Log.i("SDLT_UTIL", "is cm null? "+ (cm == null))
    // On API 23 and up, true when the active network reports a Wi-Fi, cellular or Ethernet
    // transport; a missing service, network or capabilities object leaves it false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Log.d("SDLT_UTIL", "A newer SDK >= M")
        cm?.run {
            Log.i("SDLT_UTIL", "network capability fetched: "+ getNetworkCapabilities(activeNetwork)
                    + " for activeNetwork: " + activeNetwork)
            getNetworkCapabilities(activeNetwork)?.run {
                result = when {
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
                Log.d("SDLT_UTIL", "result after hasTransport call: $result")
            }
        }
    } else {
        Log.i("SDLT_UTIL", "An older SDK < M")
        cm?.run {
            Log.i("SDLT_UTIL", "activeNetworkInfo: $activeNetworkInfo")
            cm.activeNetworkInfo?.run {
                result = when (type) {
                    ConnectivityManager.TYPE_WIFI -> true
                    ConnectivityManager.TYPE_MOBILE -> true
                    else -> false
                }
                Log.i("SDLT_UTIL", "network info type is: $type and result changed to: $result")
            }
            // Below API 23 this second block overwrites the type check above, so the final result
            // is just isConnected of the active network.
            cm.activeNetworkInfo?.run {
                result = (this.isConnected)
                Log.d("SDLT_UTIL", "result changed based on activeNetwork connected?: $result")
            }
        }
    }
    Log.i("SDLT_UTIL", "isNetworkAvailable final result: $result")
    return result
}

/**
 * Combines the sources with AND: the result is true only once every source has last emitted true.
 * Each slot starts false until its source emits.
 */
fun mergeBooleanWithAnd(vararg liveDatas: LiveData<Boolean>): LiveData<Boolean> {
    return MediatorLiveData<Boolean>().apply {
        // With no sources nothing ever triggers checkAllTrue, so the value stays false.
        value = false

        // Value list to store last published value of each source
        val booleanValues = liveDatas.map { false }.toMutableList()

        fun checkAllTrue() {
            // postValue delivers on the main thread later, so observers see only the latest of
            // several rapid updates.
            postValue(booleanValues.all { it })
        }

        // Passing the same LiveData twice makes addSource throw IllegalArgumentException, because
        // each call registers a different observer lambda.
        liveDatas.forEachIndexed { index, liveData ->
            addSource(liveData) { newValue ->
                booleanValues[index] = newValue

                checkAllTrue()
            }
        }
    }
}
