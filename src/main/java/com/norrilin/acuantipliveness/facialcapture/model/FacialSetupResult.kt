/*
 * Token, user id and endpoint needed to launch capture; screenshots default off.
 */
package com.norrilin.acuantipliveness.facialcapture.model

data class FacialSetupResult(val token: String, val userId: String, val apiEndpoint : String, var allowScreenshots: Boolean = false)
