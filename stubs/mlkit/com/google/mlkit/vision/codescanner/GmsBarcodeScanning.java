/* Stand-in for Google's code scanner, which needs Google Play services and a camera: see stubs/mlkit in the README. */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {
    /** The text of the code held up to the stand-in camera; null when nothing is held up. */
    private static volatile String heldUp;

    private GmsBarcodeScanning() {
    }

    /** Holds a code up to the stand-in camera (null takes it away). */
    public static void holdUp(String rawValue) {
        heldUp = rawValue;
    }

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return () -> {
            String value = heldUp;
            return value == null
                    ? new Task<>(null, new Exception("No code in front of the camera"))
                    : new Task<>(new Barcode(value), null);
        };
    }
}
