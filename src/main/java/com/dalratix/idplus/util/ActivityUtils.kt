/*
 * A base activity that loads the SDK's config.json asset into the shared SDKAppDataPublic.config
 * and applies its document settings to the capture screen's views. readConfig reads the asset
 * through loadJSONFromAsset, builds a fresh Config and copies each document and selfie flag
 * through extractBoolean and extractInt, which fall back to defaults when a key is missing.
 * setConfigs runs readConfig first, then hides or reshapes views and sets the manual-capture timer
 * in SDKSettings. The class also keeps a per-activity list of event images that callers fill and
 * clear.
 */
package com.dalratix.idplus.util

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.TextBuilder
import com.dalratix.idplus.model.Config
import com.dalratix.idplus.model.edge.ImageInfo
import com.dalratix.idplus.settings.SDKSettings
import com.dalratix.idplus.view.GraphicOverlay
import java.io.IOException
import org.json.JSONObject

open class ActivityUtils : AppCompatActivity() {
    /**
     * Holds ImageInfo entries in insertion order, and keeps duplicates because it is a plain
     * ArrayList.
     */
    val eventImageInfoList: ArrayList<ImageInfo> = ArrayList<ImageInfo>()
    var isAutoCapture: Boolean = true

    /**
     * Returns the result of ArrayList.add, which is always true for a list.
     */
    fun addEventImageInfo(imageInfo: ImageInfo): Boolean {
        return eventImageInfoList.add(imageInfo)
    }

    fun clearEventImageInfoList() {
        eventImageInfoList.clear()
    }

    companion object {
    }

    /**
     * True when there is no view or the activity is already finishing, so callers can skip UI work
     * in either case.
     */
    fun isFinishingOrNullView(view: View?): Boolean {
        var isFinish = false
        if (null == view || isFinishing) {
            isFinish = true
        }
        return isFinish
    }

    /**
     * Re-reads config.json on every call. The JSON is expected as a top-level "config" object
     * holding "document" and "selfie" objects. Missing keys take the defaults: every flag reads as
     * false except show_dalratix_logo, and both timeouts read as 10.
     */
    fun readConfig() {
        try {
            val json = loadJSONFromAsset("config.json")
            // If the asset can't be read or parsed, the exception goes to the catch below before
            // the shared config is replaced, so any earlier SDKAppDataPublic.config stays as it
            // was.
            val jsonObj = JSONObject(json)

            // A new Config replaces the shared one before any field is set. Each block below runs
            // only when the nested document or selfie object is non-null, and is skipped without a
            // log otherwise.
            SDKAppDataPublic.config = Config()
            SDKAppDataPublic.config?.config?.document?.let {
                it.document_show_confirmation_screen = extractBoolean(jsonObj, "document", "document_show_confirmation_screen")
            }
            SDKAppDataPublic.config?.config?.document?.let {
                it.enable_flash_capture = extractBoolean(jsonObj, "document", "enable_flash_capture")
            }
            SDKAppDataPublic.config?.config?.document?.let {
                it.manual_timeout = extractInt(jsonObj, "document", "manual_timeout", 10)
            }
            SDKAppDataPublic.config?.config?.document?.let {
                it.only_manual_capture = extractBoolean(jsonObj, "document", "only_manual_capture")
            }
            SDKAppDataPublic.config?.config?.document?.let {
                it.show_cropper = extractBoolean(jsonObj, "document", "show_cropper")
            }
            SDKAppDataPublic.config?.config?.document?.let {
                it.barcode_check = extractBoolean(jsonObj, "document", "barcode_check")
            }
            SDKAppDataPublic.config?.config?.document?.let {
                // This is the one flag whose default is true, so the logo stays shown when the key
                // is absent.
                it.show_dalratix_logo = extractBoolean(jsonObj, "document", "show_dalratix_logo", true)
            }

            SDKAppDataPublic.config?.config?.document?.let {
                it.enable_help = extractBoolean(jsonObj, "document", "enable_help")
            }
            SDKAppDataPublic.config?.config?.document?.let {
                it.object_detector_enabled = extractBoolean(jsonObj, "document", "object_detector_enabled")
            }


            SDKAppDataPublic.config?.config?.selfie?.let {
                it.selfie_enable_help = extractBoolean(jsonObj, "selfie", "selfie_enable_help")
            }
            SDKAppDataPublic.config?.config?.selfie?.let {
                it.selfie_manual_capture = extractBoolean(jsonObj, "selfie", "selfie_manual_capture")
            }
            SDKAppDataPublic.config?.config?.selfie?.let {
                it.selfie_manual_timeout = extractInt(jsonObj, "selfie", "selfie_manual_timeout", 10)
            }
            SDKAppDataPublic.config?.config?.selfie?.let {
                it.selfie_show_confirmation_screen = extractBoolean(jsonObj, "selfie", "selfie_show_confirmation_screen")
            }

        } catch (e: Exception) {
            // Exceptions are logged and not rethrown, so callers never see a failure from
            // readConfig.
            Log.e("SDLT_ACT_UTIL", TextBuilder.newBuilder("Ex in readConfig: ").append(e.localizedMessage).toString())
        }

    }

    /**
     * Each check compares a nullable value, so a null document leaves every view unchanged. Only
     * an explicit false hides a view.
     */
    fun setConfigs(
        cropper: ConstraintLayout,
        maskView: GraphicOverlay,
        maskText: TextView,
        flashIcon: ImageView,
        helpLayout: ConstraintLayout?,
        bottomStatusBar: ConstraintLayout
    ) {
        // Reading first lets the checks below see the current asset contents instead of an older
        // shared config.
        readConfig()
        if (SDKAppDataPublic.config?.config?.document?.show_cropper == false) {
            setIsVisible(cropper, false)
            setIsVisible(maskView, false)
            setIsVisible(maskText, false)

        }
        if (SDKAppDataPublic.config?.config?.document?.enable_flash_capture == false) {
            setIsVisible(flashIcon, false)
        }
        // Hiding help also frees its space: the status bar loses its bottom padding and gets new
        // params pinned to the parent's bottom.
        if (SDKAppDataPublic.config?.config?.document?.enable_help == false && helpLayout != null) {
            setIsVisible(helpLayout, false)
            bottomStatusBar.setPadding(
                bottomStatusBar.paddingLeft,
                bottomStatusBar.paddingTop,
                bottomStatusBar.paddingRight,
                0
            )

            // Fresh params replace the old ones entirely, so any other constraints or margins the
            // bar had are dropped and only the bottom anchor remains.
            val params = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // align to the parent's bottom with no margins
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            params.setMargins(0, 0, 0, 0)

            // apply the layout params to the status bar
            bottomStatusBar.layoutParams = params
        }

        if (SDKAppDataPublic.config?.config?.document?.manual_timeout != null) {
            // Converts seconds to milliseconds, e.g. the default 10 gives 10000.
            SDKSettings.LICENSE_MANUAL_CAPTURE_TIMER =
                (SDKAppDataPublic.config?.config?.document?.manual_timeout!! * 1000).toLong()
        }
        // This check runs after the timeout is set, so only_manual_capture wins and the timer
        // becomes 0 whatever manual_timeout says.
        if (SDKAppDataPublic.config?.config?.document?.only_manual_capture == true) {
            SDKSettings.LICENSE_MANUAL_CAPTURE_TIMER = 0
        }
    }

    /**
     * Looks up config.<headerKey>.<key>. If the object or key is missing, or the value can't be
     * read as a boolean, the error is logged and the default is returned.
     */
    private fun extractBoolean(
        jsonObject: JSONObject,
        headerKey: String,
        key: String,
        default: Boolean = false
    ): Boolean {
        var value: Boolean = default
        try {
            value = jsonObject.getJSONObject("config").getJSONObject(headerKey).getBoolean(key)

        } catch (e: Exception) {
            Log.e("SDLT_ACT_UTIL", TextBuilder.newBuilder("extractBoolean exception: ").append(e.message).toString())
        }
        return value
    }

    /**
     * Uses the same lookup path as extractBoolean and falls back to the default in the same way
     * when getInt throws.
     */
    private fun extractInt(
        jsonObject: JSONObject,
        headerKey: String,
        key: String,
        default: Int
    ): Int {
        var value: Int = default
        try {
            value = jsonObject.getJSONObject("config").getJSONObject(headerKey).getInt(key)
        } catch (e: Exception) {
            Log.e("SDLT_ACT_UTIL", TextBuilder.newBuilder("extractInt exception: ").append(e.message).toString())
        }
        return value
    }

    /**
     * Reads the asset into a buffer sized by available() and decodes it as UTF-8. An IOException
     * is logged and gives null.
     */
    private fun loadJSONFromAsset(assetName: String): String? {
        var json: String? = null
        try {
            val stream = assets.open(assetName)
            val buffer = ByteArray(stream.available())
            stream.read(buffer)
            stream.close()
            json = String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            Log.e("SDLT_ACT_UTIL", "loadJSONFromAsset ex: $ex")
            return null
        }
        return json
    }

    /**
     * Each access re-runs readConfig, which re-reads the asset and replaces the shared config, and
     * then returns that shared instance.
     */
    val config: Config?
        get() {
            var config: Config?
            try {
                readConfig()
                config = SDKAppDataPublic.config
            } catch (ex: Exception) {
                Log.e("SDLT_ACT_UTIL", "getConfig ex: $ex")
                config = null
            }
            return config
        }
}
