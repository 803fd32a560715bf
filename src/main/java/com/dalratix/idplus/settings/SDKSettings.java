/*
 * Four public static mutable timers, each starting at 10000 ms; because they are static, a value
 * written for one scan stays in force for every later scan in the process until written again.
 */
package com.dalratix.idplus.settings;

/**
 * Timers the scanners run, in milliseconds. The screens set them from the configuration before a
 * scan starts.
 */
public final class SDKSettings {
    /** Until the manual capture button of the licence screens shows. */
    public static long LICENSE_MANUAL_CAPTURE_TIMER = 10000;
    /** Until the manual capture button of the passport screen shows. */
    public static long PASSPORT_MANUAL_CAPTURE_TIMER = 10000;
    /** Until the manual capture button of the selfie screen shows. */
    public static long SELFIE_MANUAL_CAPTURE_TIMER = 10000;
    /** Until the licence back screen offers to go on without a barcode. */
    public static long NO_BARCODE_TIMER = 10000;

    /**
     * The private constructor stops instances; all use goes through the static fields.
     */
    private SDKSettings() {
    }
}
