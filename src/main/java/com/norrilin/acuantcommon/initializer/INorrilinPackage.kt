/*
 * Each package starts with the credential and a context, and answers through its callback rather
 * than by a return value.
 */
package com.norrilin.acuantcommon.initializer

import android.content.Context
import com.norrilin.acuantcommon.model.Credential

/**
 * A library package that the initializer switches on once the credential is authorised.
 */
interface INorrilinPackage {
    fun initialize(credential: Credential, context: Context, callback: INorrilinPackageCallback)
}
