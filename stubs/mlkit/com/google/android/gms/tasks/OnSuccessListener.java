/* Stand-in for Google's code scanner, which needs Google Play services and a camera: see stubs/mlkit in the README. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
