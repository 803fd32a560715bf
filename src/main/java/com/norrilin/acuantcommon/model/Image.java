/*
 * Public fields with no logic, left at Java's defaults of null, false and 0 until whoever makes
 * the Image fills them in.
 */
package com.norrilin.acuantcommon.model;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * A cropped or detected document image: its corners, resolution, aspect ratio and type, or the
 * error that stopped the work.
 */
public class Image {
    public Bitmap image;
    public Point[] points;
    public boolean isPassport;
    public int dpi;
    public float aspectRatio;
    public boolean isCorrectAspectRatio;
    public NorrilinError error;
}
