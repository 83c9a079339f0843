/* Stand-in for Google's code scanner, which needs Google Play services and a camera: see stubs/mlkit in the README. */
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public interface GmsBarcodeScanner {
    Task<Barcode> startScan();
}
