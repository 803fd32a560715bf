/*
 * Draws a dimmed layer over the whole view, with a clear oval window and a ring just inside its
 * edge. The layer is drawn once into an offscreen bitmap after the children draw, and that bitmap
 * is reused on each later frame. onLayout drops the bitmap, so the next draw rebuilds it at the
 * new size. The oval's bounds come from fraction resources multiplied by the view's width and
 * height.
 */
package com.dalratix.idplus.scanner.selfie

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.util.Dlog

internal class SelfieOvalOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Fills the whole bitmap before the oval is cut out of it.
     */
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = resources.getColor(R.color.transparent_scanner2)
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The ring color comes from the strokeColor attribute of the SelfieMask style, or orange
        // when that attribute is unset; the TypedArray is recycled even if reading it throws.
        context.obtainStyledAttributes(R.style.SelfieMask, intArrayOf(android.R.attr.strokeColor)).run {
            try {
                color = getColor(0, resources.getColor(R.color.orange))
            } finally {
                recycle()
            }
        }

        // An alpha of 182 out of 255 leaves the ring partly see-through.
        alpha = 182
        // SRC_OUT keeps the source scaled by how transparent the bitmap already is, so the ring
        // shows fully inside the cleared window and fades where it overlaps the background.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        strokeWidth = resources.getInteger(R.integer.selfie_stroke_width).toFloat()
    }
    /**
     * With a stroke width of 12 the offset is 8, and the centered stroke then covers 2 to 14 px
     * inside the window's edge.
     */
    private val strokeOffset = strokePaint.strokeWidth - 4f

    private val ovalClearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = resources.getColor(android.R.color.transparent)
        // The source alpha is 0 and SRC_OUT multiplies by it, so drawing this paint leaves the
        // covered pixels fully transparent.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
    }

    /**
     * Returns the resource's stored float with no density scaling, so callers can use these
     * entries as fractions of the view size.
     */
    private fun readFloatResource(id: Int): Float {
        val value = TypedValue()
        context.resources.getValue(id, value, true)
        return value.float
    }

    init {
        resources.getInteger(R.integer.selfie_h_top_size)
        resources.getInteger(R.integer.selfie_h_bottom_size)
        resources.getInteger(R.integer.selfie_w_size)
    }

    private var overlayBitmap: Bitmap? = null

    override fun isInEditMode(): Boolean {
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // The bitmap is built lazily because width and height are only valid after layout.
        if (overlayBitmap === null) {
            overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            val temporaryCanvas = Canvas(overlayBitmap!!)

            val hMargin = 120f

            // For example, a left fraction of 0.1 and a right fraction of 0.9 at a width of 1080
            // give 228 and 852, so hMargin narrows the oval by 120 px on each side.
            val ovalMarginLeft = readFloatResource(R.dimen.selfie_oval_margin_left) * width + hMargin
            val ovalMarginRight = readFloatResource(R.dimen.selfie_oval_margin_right) * width - hMargin
            val ovalMarginTop = readFloatResource(R.dimen.selfie_oval_margin_top) * height
            val ovalMarginBottom = readFloatResource(R.dimen.selfie_oval_margin_bottom) * height

            // Draw the background
            temporaryCanvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)

            // Draw the oval window into the background
            temporaryCanvas.drawOval(
                ovalMarginLeft,
                ovalMarginTop,
                ovalMarginRight,
                ovalMarginBottom,
                ovalClearPaint
            )

            // Draw the stroke of inner window region
            temporaryCanvas.drawOval(
                ovalMarginLeft + strokeOffset,
                ovalMarginTop + strokeOffset,
                ovalMarginRight - strokeOffset,
                ovalMarginBottom - strokeOffset,
                strokePaint
            )

            Dlog.d(
                "SDLT_SELFIE_VIEW",
                "w: " + width + ", h: " + height +
                        " | ovalMarginLeft: " + ovalMarginLeft + ", ovalMarginRight: " + ovalMarginRight + " " +
                        "| ovalMarginTop: " + ovalMarginTop + ", ovalMarginBottom: " + ovalMarginBottom +
                        " | hMargin: " + hMargin +
                        " | strokeOffset: " + strokeOffset
            )
        }

        // The cached layer is painted over the children on every draw pass.
        canvas.drawBitmap(overlayBitmap!!, 0f, 0f, null)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Clear the bitmap to force re-computation
        overlayBitmap = null
    }
}
