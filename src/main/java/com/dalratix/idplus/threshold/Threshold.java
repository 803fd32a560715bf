/*
 * Three ordered strictness levels; DocumentScannerSettings stores one as thresholdType.
 */
package com.dalratix.idplus.threshold;

/**
 * How strict the document capture checks are.
 */
public enum Threshold {
    LOW,
    MEDIUM,
    HIGH
}
