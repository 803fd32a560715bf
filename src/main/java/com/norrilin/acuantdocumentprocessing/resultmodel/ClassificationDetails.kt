/*
 * Builds a ClassificationDetails from a JSON object by turning its "Back" and "Front" entries into
 * Type values.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel

import org.json.JSONException
import org.json.JSONObject

class ClassificationDetails {
	var back: Type? = null
	var front: Type? = null

	companion object {
		@JvmStatic
		fun initWithJsonObject(jsonObject: JSONObject): ClassificationDetails {
			val ret = ClassificationDetails()
			try {
				// A key that is absent or JSON null leaves the matching field null.
				if (jsonObject.has("Back") && !jsonObject.isNull("Back")) {
					ret.back = Type.initWithJsonObject(jsonObject.getJSONObject("Back"))
				}
				if (jsonObject.has("Front") && !jsonObject.isNull("Front")) {
					ret.front = Type.initWithJsonObject(jsonObject.getJSONObject("Front"))
				}
			} catch (e: JSONException) {
				// The exception is printed, not thrown, so whatever was built before it is
				// returned, e.g. back set and front still null.
				e.printStackTrace()
			}
			return ret
		}
	}
}
