/*
 * A vertical layout whose first child is an inflated header and whose second is a frame holding
 * the help content; setSelfieHelp swaps the header and updateContent swaps the content. One flag
 * records whether the sheet is expanded, and only setExpanded changes it with notification, so
 * observers hear only real flips. showHelp resets the flag without notifying anyone. hideHelp uses
 * INVISIBLE, so the sheet keeps its space in the parent.
 */
package com.dalratix.idplus.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.dalratix.idplus.sdk.release.R

/**
 * The help sheet at the bottom of a scanner: a header that is always shown while the sheet is, and
 * the help content below it, shown when the sheet is expanded. Tapping the header toggles it.
 */
class HelpBottomSheet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun interface HelpSheetStateObserver {
        fun onStateChanged(isExpanded: Boolean)
    }

    fun interface HelpSheetViewObserver {
        fun onRootView(rootView: ViewGroup)
    }

    private val observers = ArrayList<HelpSheetStateObserver>()
    private val content = FrameLayout(context)
    private var header: View? = null
    private var expanded = false

    init {
        orientation = VERTICAL
        setBackgroundResource(R.color.help_sheet_background)
        setHeader(R.layout.view_passport_help_collapsed)
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        setContent(R.layout.view_help_content)
        // Hidden at start to match expanded being false.
        content.visibility = View.GONE
    }

    private fun setHeader(@LayoutRes layout: Int) {
        // The old header is removed first, so a swap leaves a single header child.
        header?.let { removeView(it) }
        header = LayoutInflater.from(context).inflate(layout, this, false).also {
            it.setOnClickListener { if (expanded) showCollapsed() else showExpanded() }
            // Index 0 keeps a replacement header above the content frame.
            addView(it, 0)
        }
    }

    private fun setContent(@LayoutRes layout: Int): View {
        content.removeAllViews()
        // With attachToRoot true, inflate returns the content frame rather than the inflated
        // layout's root, so updateContent hands observers the frame.
        return LayoutInflater.from(context).inflate(layout, content, true)
    }

    fun addStateChangeListener(observer: HelpSheetStateObserver) {
        observers.add(observer)
    }

    /** The selfie's header in place of the document one. */
    fun setSelfieHelp(enabled: Boolean) {
        setHeader(if (enabled) R.layout.view_selfie_closer_collapsed else R.layout.view_passport_help_collapsed)
    }

    /** A new title for the header and new help content; the observer gets the content's root. */
    fun updateContent(title: String, @LayoutRes layout: Int, observer: HelpSheetViewObserver? = null) {
        // A header layout without tv_header leaves the title unset, without an error.
        header?.findViewById<TextView>(R.id.tv_header)?.text = title
        val root = setContent(layout)
        observer?.onRootView(root as ViewGroup)
    }

    /** Shows the sheet, collapsed. */
    fun showHelp() {
        visibility = View.VISIBLE
        // Set directly, bypassing setExpanded, so observers are not told of this collapse.
        expanded = false
        content.visibility = View.GONE
    }

    fun hideHelp() {
        visibility = View.INVISIBLE
    }

    fun showExpanded() {
        visibility = View.VISIBLE
        content.visibility = View.VISIBLE
        setExpanded(true)
    }

    fun showCollapsed() {
        content.visibility = View.GONE
        setExpanded(false)
    }

    private fun setExpanded(value: Boolean) {
        if (expanded == value) return
        expanded = value
        // Iterating over a copy lets an observer add listeners during the callback.
        observers.toList().forEach { it.onStateChanged(value) }
    }
}
