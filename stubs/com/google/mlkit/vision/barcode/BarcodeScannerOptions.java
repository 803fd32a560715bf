/*
 * Chosen formats are OR-ed into one bitmask; unset, all formats.
 */
package com.google.mlkit.vision.barcode;

/**
 * STAND-IN for ML Kit's barcode scanner options: the formats to look for.
 */
public class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats = Barcode.FORMAT_ALL_FORMATS;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) {
                formats |= f;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
