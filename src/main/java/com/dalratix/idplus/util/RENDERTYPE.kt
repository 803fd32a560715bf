/*
 * Names three rendering modes, with ordinals in declared order.
 */
package com.dalratix.idplus.util

@Suppress("unused")
enum class RENDERTYPE {
    LINES,
    HULL,
    ROTATED
}
