/*
 * The three processing modes a caller can choose among, with Default first.
 */
package com.norrilin.acuantcommon.type

enum class ProcessingMode {
    Default,
    DataCapture,
    Authentication
}
