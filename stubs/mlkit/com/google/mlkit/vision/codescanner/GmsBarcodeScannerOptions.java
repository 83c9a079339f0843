/* Stand-in for Google's code scanner, which needs Google Play services and a camera: see stubs/mlkit in the README. */
package com.google.mlkit.vision.codescanner;

/** The stand-in camera reads any code, so the options are kept only to be built. */
public final class GmsBarcodeScannerOptions {
    private GmsBarcodeScannerOptions() {
    }

    public static final class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
