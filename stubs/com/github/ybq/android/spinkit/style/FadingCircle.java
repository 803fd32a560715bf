package com.github.ybq.android.spinkit.style;

/**
 * STAND-IN for SpinKit's fading-circle animation (not served): the still ring of {@link Circle}.
 */
public class FadingCircle extends Circle {
}
