/*
 * A plain two-value enum with no fields; callers compare the constant itself.
 */
package com.dalratix.idplus.model.edge

/**
 * How many document edges a crop needs: a licence shows four, a passport page three.
 */
enum class DocumentSides {
    FourSides,
    ThreeSides
}
