/*
 * Names which face of a card an image or request belongs to.
 */
package com.norrilin.acuantcommon.type

enum class CardSide {
    Front,
    Back
}
