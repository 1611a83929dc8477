/*
 * Declares callbacks for an error with no details and for a delivered Bitmap.
 */
package com.renrilin.amd.listener;

import android.graphics.Bitmap;

public interface CameraFragmentListener {

    void onCameraError();

    void onPictureTaken(Bitmap bitmap);

}
