/*
 * Computes a card's long-to-short side ratio and checks whether that ratio is within five percent
 * of 1.42. The value calculateAspectRatio returns is the value isLargeDocument tests.
 */
package com.norrilin.acuantcommon.helper

class CardDetectorHelper {

    companion object {

        private const val ASPECT_RATIO_TOLERANCE_PERCENTAGE = .05
        private const val LARGE_DOC_ASPECT_RATIO_TARGET = 1.42

        @JvmStatic
        fun calculateAspectRatio(d1: Float, d2: Float): Float {
            var dimension1=d1
            var dimension2=d2
            //Order the dimensions so that dimension1 is the smaller one

            if (!(dimension1 < dimension2)) {

                var t = dimension1
                dimension1 = dimension2
                dimension2 = t

            }
            // A zero shorter side yields -1, which isLargeDocument rejects. For example, sides 100
            // and 142 give 1.42.
            return if (dimension1 == 0f) -1f else dimension2 / dimension1
        }

        @JvmStatic
        fun isLargeDocument(aspectRatio: Float): Boolean {

            var ratio =aspectRatio.toDouble()
            // The accepted band is about 1.349 to 1.491, bounds included.
            return (1-ASPECT_RATIO_TOLERANCE_PERCENTAGE) * LARGE_DOC_ASPECT_RATIO_TARGET  <= ratio &&
                    ratio <= (1+ASPECT_RATIO_TOLERANCE_PERCENTAGE) * LARGE_DOC_ASPECT_RATIO_TARGET
        }


    }

}
