/*
 * Builds an Authorization header value from a Credential. A token gives a Bearer header unless
 * isHealthCard is set. Otherwise the header is Basic, built from username and password, with the
 * subscription added only when needsFullBasic is true.
 */
package com.norrilin.acuantcommon.helper

import android.util.Base64

import com.norrilin.acuantcommon.model.Credential

object CredentialHelper {

    @JvmStatic
    @JvmOverloads
    fun getNorrilinAuthHeader(credential: Credential, needsFullBasic: Boolean = true, isHealthCard: Boolean = false): String {
        return if (credential.token != null && !isHealthCard) {
            "Bearer " + credential.token
        } else if (needsFullBasic) {
            basic(credential.username, credential.password, credential.subscription)
        } else {
            basic(credential.username, credential.password)
        }
    }

    @JvmStatic
    private fun basic(userName: String, password: String, subscription: String? = null): String {
        // The subscription is left out when the username is longer than 37 characters and has ';'
        // at index 36.
        if (subscription != null && subscription.isNotEmpty() &&
                !(userName.length > 37 && userName[36] == ';')
        ) {
            // This encodes "subscription;username:password" as unwrapped Base64.
            val data = (subscription + ";" + userName + ":" + password).toByteArray()
            val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
            return "Basic $base64"
        } else {
            val data = "$userName:$password".toByteArray()
            val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
            return "Basic $base64"
        }
    }
}
