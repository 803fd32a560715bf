/*
 * Builds the shared Credential from an XML file in the app's assets, or swaps in a bearer token on
 * an existing one, and then grants service authorizations before starting the caller's packages. A
 * token whose payload carries the mobile services claim is authorized locally from its claims;
 * otherwise an AcasInitializationWS request fetches the authorizations. Both paths end in
 * initializePackages, which collects every package's result and reports a single success or
 * failure through the caller's callback. The isInitializing flag is shared by all of these
 * methods, so overlapping calls are turned away until the current run reports. Callers must wait
 * for that callback before relying on the credential.
 */
package com.norrilin.acuantcommon.initializer

import android.content.Context
import android.util.Base64
import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantcommon.exception.NorrilinException
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.SecureAuthorizations
import com.norrilin.acuantcommon.type.ProcessingMode
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * This class should be the first point of contact with Norrilin to grant access to mobile libraries and perform various initialization tasks.
 */
class NorrilinInitializer {

    /**
     * Every member lives in the companion object, so the whole API is static; JvmStatic exposes
     * the public methods as plain static calls to Java.
     */
    companion object {
        private const val CONFIG_ACAS_ENDPOINT = "acas_endpoint"
        private const val CONFIG_FRM_ENDPOINT = "frm_endpoint"
        private const val CONFIG_ASSURE_ENDPOINT = "assureid_endpoint"
        private const val CONFIG_MED_ENDPOINT = "med_endpoint"
        private const val CONFIG_PASSIVE_LIVENESS_ENDPOINT = "passive_liveness_endpoint"
        private const val CONFIG_IP_LIVENESS_ENDPOINT = "ip_liveness_endpoint"
        private const val CONFIG_OZONE_ENDPOINT = "ozone_endpoint"
        /**
         * The tag names above are matched exactly, case included, against element names in the XML
         * config.
         */
        private const val CONFIG_USERNAME_KEY = "norrilin_username"
        private const val CONFIG_PASSWORD_KEY = "norrilin_password"
        private const val CONFIG_ACU_SUBSCRIPTION = "norrilin_subscription"

        private const val IP_LIVENESS_CONFIG = "liveness"
        private const val CHIP_EXTRACT_CONFIG = "chipExtract"
        private const val OZONE_CONFIG = "ozone"

        /**
         * SUB and MOBILE_SERVICES are claim names read from the JWT payload, and
         * SUBSCRIPTION_KEY_PHRASE is searched for inside the sub claim.
         */
        private const val SUB = "sub"
        private const val SUBSCRIPTION_KEY_PHRASE = "Subscription"
        const val MOBILE_SERVICES = "mobile.norrilin.net/services"

        /**
         * Set at the start of initialize and cleared when a result is reported or an exception
         * escapes; while it is true, further initialize calls return null without invoking their
         * callback.
         */
        internal var isInitializing = false

        /**
         * Checked by suffix only, so any host ending in one of these strings passes.
         */
        private val listOfAcceptableSecureEndings = arrayOf("norrilin-dev.net", "norrilin-gov.net", "norrilin.net")

        /**
         * Parses the XML configuration file and initializes the credential from it.
         * If a token is given, the credential is initialized with that token instead of username and password.
         *
         * @param inputStream
         */
        @Throws(XmlPullParserException::class, IOException::class)
        @JvmStatic
        @JvmOverloads
        fun parseXml(inputStream: InputStream, token: String? = null) {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(inputStream, null)
            var eventType = parser.eventType
            var subscription: String? = null
            // Holds the most recently opened tag and is cleared on END_TAG, so whitespace text
            // between elements is never stored as a value.
            var elementName = ""
            var emailString: String? = null
            var password: String? = null
            var frmEndpoint: String? = null
            var assureIDEndpoint: String? = null
            var medEndpoint: String? = null
            var passiveEndpoint: String? = null
            var acasEndpoint: String? = null
            var ozoneEndpoint: String? = null
            var ipLivenessEndPoint: String? = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType){
                    XmlPullParser.START_TAG -> elementName = parser.name
                    XmlPullParser.TEXT -> {
                        // Unknown tags are ignored, and if a known tag repeats, its last value
                        // wins; values not found stay null and are passed on as null.
                        when (elementName) {
                            CONFIG_ACAS_ENDPOINT -> acasEndpoint = parser.text
                            CONFIG_FRM_ENDPOINT -> frmEndpoint = parser.text
                            CONFIG_ASSURE_ENDPOINT -> assureIDEndpoint = parser.text
                            CONFIG_MED_ENDPOINT -> medEndpoint = parser.text
                            CONFIG_PASSIVE_LIVENESS_ENDPOINT -> passiveEndpoint = parser.text
                            CONFIG_IP_LIVENESS_ENDPOINT -> ipLivenessEndPoint = parser.text
                            CONFIG_OZONE_ENDPOINT -> ozoneEndpoint = parser.text
                            CONFIG_USERNAME_KEY -> emailString = parser.text
                            CONFIG_PASSWORD_KEY -> password = parser.text
                            CONFIG_ACU_SUBSCRIPTION -> subscription = parser.text
                        }
                    }
                    XmlPullParser.END_TAG -> elementName = ""
                }

                eventType = parser.next()
            }

            // Without a token, the username and password from the file are used; with one, those
            // two values are read but dropped.
            if (token == null) {
                Credential.init(emailString, password, subscription, frmEndpoint, assureIDEndpoint,
                        medEndpoint, passiveEndpoint, acasEndpoint, ozoneEndpoint, ipLivenessEndPoint)
            } else {
                Credential.initWithToken(token, subscription, frmEndpoint, assureIDEndpoint, medEndpoint,
                        passiveEndpoint, acasEndpoint, ozoneEndpoint, ipLivenessEndPoint)
            }
        }

        /**
         * Initializes the SDK with a token.
         */
        @Throws(NorrilinException::class)
        @JvmStatic
        fun initializeWithToken(filePath: String, token: String, context: Context,
                                packages: List<INorrilinPackage>,
                                callback: INorrilinPackageCallback): NorrilinAsync?{
            // Forwards to initialize with the token as the final argument, so the config file is
            // parsed only if no credential exists yet.
            return initialize(filePath, context, packages, callback, token)
        }

        /**
         * Users must wait for the INorrilinPackageCallback's onInitializeSuccess or onInitializeFailed to be called.
         *
         * @param context The context used to access assets
         * @param filePath The path in assets to the configuration file
         * @param packages  A list of packages to initialize (FRM, Plugins, etc). If this is null, then packages are not initialized.
         */
        @Throws(NorrilinException::class)
        @JvmStatic
        fun initialize(filePath: String? = null, context: Context, packages: List<INorrilinPackage>? = null,callback: INorrilinPackageCallback? = null, token: String? = null): NorrilinAsync? {
            try{
                if (!isInitializing) {
                    isInitializing = true
                    // The config file is read only when no credential exists yet; on a later call
                    // with a token, only the token of the existing credential is replaced.
                    if (Credential.get() == null && filePath != null) {
                        val inputStream = context.assets.open(filePath)
                        // use closes the asset stream even if parsing throws.
                        inputStream.use { parseXml(it, token) }
                    } else if (token != null && Credential.get() != null) {
                        Credential.setToken(token)
                    }

                    // A credential that failed its own checks ends the run at once with error code
                    // -3, and no network call is made.
                    if (!Credential.get().success) {
                        isInitializing = false
                        callback?.onInitializeFailed(listOf(NorrilinError(
                                -3,
                                "Invalid/unapproved endpoint")))
                    } else {
                        // Example: sub "Subscription:42" gives phrase index 0 and start 0 + 12 + 1
                        // = 13; the length 15 is greater than 13, so the subscription becomes
                        // "42". A missing phrase gives index -1, which the guard rejects.
                        val userToken = parseToken(token)
                        if (userToken != null && userToken.has(SUB)) {
                            val subClaim = userToken.getString(SUB)
                            val indexOfSubscriptionPhrase = subClaim.indexOf(SUBSCRIPTION_KEY_PHRASE)
                            val indexOfSubscriptionString = indexOfSubscriptionPhrase + SUBSCRIPTION_KEY_PHRASE.count() + 1
                            if (indexOfSubscriptionPhrase >= 0 && subClaim.length > indexOfSubscriptionString) {
                                Credential.get().subscription = subClaim.substring(indexOfSubscriptionString)
                            }
                        }

                        // A missing or unparseable token, or one lacking the mobile services
                        // claim, takes the network path; the request object is returned to the
                        // caller while results arrive later through the listener.
                        if (userToken == null || !userToken.has(MOBILE_SERVICES)) {
                            val initializationWS = AcasInitializationWS(object : AcasListener {
                                override fun networkRequestSucceeded(result: SecureAuthorizations) {
                                    Credential.get().secureAuthorizations = result
                                    initializePackages(context, packages, callback)
                                }

                                override fun onError(error: NorrilinError) {
                                    isInitializing = false
                                    callback?.onInitializeFailed(listOf(error))
                                }
                            })
                            initializationWS.execute()
                            return initializationWS
                        } else {
                            // A null list means the token's claims were accepted and
                            // authorizations are already stored on the credential.
                            val errorList = initializeWithoutCall(userToken)
                            if (errorList != null) {
                                callback?.onInitializeFailed(errorList)
                                isInitializing = false
                                return null
                            }
                            initializePackages(context, packages, callback)
                        }
                    }
                }
                // Reached when a run is already in progress, when the endpoint check fails, or
                // after the local token path has started the packages.
                return null
            } catch (ex: IOException){
                isInitializing = false
                throw NorrilinException("Could not retrieve config")
            } catch (ex: XmlPullParserException){
                isInitializing = false
                throw NorrilinException("Could not parse config")
            } catch (ex: Exception){
                isInitializing = false
                ex.printStackTrace()
                throw NorrilinException("Could not initialize")
            }

        }

        private fun initializeWithoutCall(token: JSONObject): List<NorrilinError>? {
            // All six claims must be present; if any is missing, the result is error -1 and
            // nothing is stored.
            return if (token.has(SUB) && token.has("iss") && token.has("exp") && token.has("iat") && token.has("jti") && token.has(MOBILE_SERVICES)) {
                val claims = SecureAuthorizations()
                val iss = token.getString("iss")
                // the expiry claim is only read when the issuer is an accepted endpoint
                val validityClaimsSuccess = isValidSecureEndpoint(iss) && token.getInt("exp") > System.currentTimeMillis() / 1000
                // When the issuer or expiry check fails, this still returns no errors, but the
                // stored authorizations keep the defaults of a fresh SecureAuthorizations.
                val credsWithServices = activateServices(token, validityClaimsSuccess, claims)
                Credential.get().secureAuthorizations = credsWithServices
                null
            } else {
                listOf(NorrilinError(-1, "Invalid credentials"))
            }
        }

        /**
         * Mutates and returns the same auths object; when overallSuccess is false, it comes back
         * unchanged.
         */
        internal fun activateServices(token: JSONObject, overallSuccess: Boolean, auths: SecureAuthorizations): SecureAuthorizations{
            var results: SecureAuthorizations = auths
            // if overall user success, keep all selected features
            if (overallSuccess && token.has(MOBILE_SERVICES)) {
                val servicesStatus = token.getString(MOBILE_SERVICES)
                // Matching is exact per comma-separated item: "ozone,liveness" sets ozoneAuth and
                // ipLiveness, while "ozone, liveness" matches only ozone because of the space.
                val servicesStatusList = servicesStatus.split(',')
                if(servicesStatusList.contains(OZONE_CONFIG)){
                    results.ozoneAuth = true
                }
                if(servicesStatusList.contains(CHIP_EXTRACT_CONFIG)){
                    results.chipExtract = true
                }
                if(servicesStatusList.contains(IP_LIVENESS_CONFIG)){
                    results.ipLiveness = true
                }
            }

            // Authentication mode and basicAuth follow the overall result alone, even when no
            // services claim is present.
            if (overallSuccess) {
                results.processingMode = ProcessingMode.Authentication
                results.basicAuth = true
            }
            return results
        }

        /**
         * Each package may report on any thread; finishCounter and aggregateErrors are shared by
         * all package callbacks, and the callback that brings the count to packages.size sends the
         * single final report.
         */
        internal fun initializePackages(context: Context, packages: List<INorrilinPackage>?, callback: INorrilinPackageCallback?) {
            var finishCounter = 0
            val aggregateErrors = mutableListOf<NorrilinError>()
            // With null or empty packages, success is reported at once because there is nothing to
            // wait for.
            if (packages.isNullOrEmpty()) {
                isInitializing = false
                callback?.onInitializeSuccess()
            } else {
                for (norrilinPackage in packages) {
                    val cred = Credential.get()
                    norrilinPackage.initialize(cred, context, object : INorrilinPackageCallback {
                        override fun onInitializeFailed(error: List<NorrilinError>) {
                            // The lock on aggregateErrors keeps increments and list updates atomic
                            // across threads, so exactly one callback sees the count reach the
                            // total.
                            synchronized(aggregateErrors) {
                                finishCounter += 1
                                aggregateErrors.addAll(error)

                                // If the last package to finish is a failing one, failure is
                                // reported with every error collected so far, whatever the earlier
                                // packages returned.
                                if (finishCounter == packages.size) {
                                    isInitializing = false
                                    callback?.onInitializeFailed(aggregateErrors)
                                }
                            }
                        }

                        override fun onInitializeSuccess() {
                            synchronized(aggregateErrors) {
                                finishCounter += 1
                                if (finishCounter == packages.size) {
                                    // Example: with three packages where the first fails and the
                                    // last two succeed, the third callback finds one stored error
                                    // and reports failure.
                                    if (aggregateErrors.any()) {
                                        isInitializing = false
                                        callback?.onInitializeFailed(aggregateErrors)
                                    } else {
                                        isInitializing = false
                                        callback?.onInitializeSuccess()
                                    }

                                }

                            }

                        }

                    })
                }
            }
        }

        @JvmStatic
        fun isValidSecureEndpoint(acasEndpoint: String): Boolean {
            // Example: "acas.norrilin.net" ends with "norrilin.net" and returns true;
            // "example.com" matches none of the endings and returns false.
            for (endStr in listOfAcceptableSecureEndings){
                if(acasEndpoint.endsWith(endStr)){
                    return true
                }
            }
            return false
        }


        /**
         * Safely parses out the provided JWT Token. If it fails, then it returns null.
         */
        private fun parseToken(tokenArg: String?): JSONObject? {
            if(tokenArg != null){
                val encodedPieces = tokenArg.split('.')
                // A JWT must have exactly three dot-separated parts; any other count returns null
                // without decoding.
                if(encodedPieces.count() == 3){
                    try{
                        // The header and payload are base64url-decoded without line wrapping, so
                        // standard base64 characters such as '+' or '/' fail to decode, and the
                        // catch below returns null.
                        val headers = String(Base64.decode(encodedPieces[0], Base64.URL_SAFE or Base64.NO_WRAP), Charset.defaultCharset())
                        val payload = String(Base64.decode(encodedPieces[1], Base64.URL_SAFE or Base64.NO_WRAP), Charset.defaultCharset())
                        val headersDictionary = JSONObject(headers)
                        val payloadDictionary = JSONObject(payload)
                        // The payload is returned only when the header has both kid and alg and
                        // the third segment is non-empty; a decode or JSON error falls through to
                        // null.
                        if(headersDictionary.has("kid") && headersDictionary.has("alg") && encodedPieces[2].isNotEmpty()) {
                            return payloadDictionary
                        }
                    } catch (e: Exception){
                        e.printStackTrace()
                    }
                }
            }
            return null
        }
    }
}
