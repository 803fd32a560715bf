/*
 * Compile-time key names for the token, user id, endpoint URL and screenshot setting.
 */
package com.norrilin.acuantipliveness.constant

class FacialCaptureConstant {
    companion object {
        const val NORRILIN_TOKEN_KEY = "token"
        const val NORRILIN_USERID_KEY = "userId"
        const val NORRILIN_IP_URL_KEY = "ipUrl"
        const val NORRILIN_ALLOW_SCREENSHOTS = "ipScreenshots"
    }
}
