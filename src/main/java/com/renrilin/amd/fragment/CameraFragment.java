/*
 * Shows a live camera preview on a SurfaceView that it makes itself, and captures a photo that it
 * turns upright and hands to the host activity. The host must implement CameraFragmentListener, as
 * the cast in onAttach requires, and it also receives any open or preview failure. The camera is
 * held from onResume to onPause, while the surface comes and goes through the holder callbacks.
 * Both sides call startPreview, which acts only once both exist, so either may come first.
 */
package com.renrilin.amd.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.amd.constant.Constant;
import com.renrilin.amd.listener.CameraFragmentListener;

import java.io.IOException;

/**
 * Muestra la vista previa de la camara y toma la foto; el resultado, o un error de la camara, se
 * reporta a la actividad, que implementa CameraFragmentListener.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, Camera.PictureCallback {

    private CameraFragmentListener listener;
    /**
     * Null whenever no camera is held: at first, after releaseCamera, and when an open fails.
     */
    private Camera camera;
    /** Index of the open camera, from 0 to Camera.getNumberOfCameras() - 1; 0 is the back one. */
    private int cameraId = 0;
    /** Set while the preview surface exists. */
    private SurfaceHolder surfaceHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (CameraFragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView preview = new SurfaceView(getActivity());
        // The surface does not exist yet; surfaceCreated reports it later, which is why the
        // preview can't start here.
        preview.getHolder().addCallback(this);
        return preview;
    }

    /**
     * The camera is held only while the screen is in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Captures a JPEG; onPictureTaken hands it on as an upright bitmap.
     */
    public void takePicture() {
        camera.takePicture(null, null, this);
    }

    /**
     * Moves to the next camera (back to front and round again) and restarts the preview.
     */
    public void switchCamera() {
        releaseCamera();
        // With two cameras, 0 goes to 1 and 1 wraps back to 0.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        openCamera();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The sensor's orientation is the clockwise turn that makes its image upright on a
        // portrait screen.
        Matrix upright = new Matrix();
        upright.postRotate(cameraInfo().orientation);
        // An orientation of 90 turns a 400x300 image into 300x400, because createBitmap sizes the
        // result to the rotated bounds; true filters the resampling.
        listener.onPictureTaken(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), upright, true));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so that a camera opened later, on resume or on a switch, can attach its preview to
        // it.
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the reference is dropped; the camera stays open until onPause, and the next
        // surfaceCreated starts its preview again.
        surfaceHolder = null;
    }

    /**
     * A camera that is missing or in use elsewhere can't be opened; that is reported as a camera
     * error.
     */
    private void openCamera() {
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(Constant.TAG + getClass().getSimpleName(), "Camera " + cameraId + " can't be opened", e);
            listener.onCameraError();
            // The camera field stays null, so startPreview and releaseCamera both skip it.
            return;
        }
        startPreview();
    }

    private void startPreview() {
        if (camera == null || surfaceHolder == null) {
            return;
        }
        Camera.CameraInfo info = cameraInfo();
        // The front camera's preview is mirrored, so it turns the other way.
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera at 270 gives (360 - 270) % 360 = 90, and one at 0 gives 0 rather than
        // 360; a back camera at 90 stays at 90.
        camera.setDisplayOrientation(front ? (360 - info.orientation) % 360 : info.orientation);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(Constant.TAG + getClass().getSimpleName(), "Preview can't be shown", e);
            // The camera is left open here, and onPause still releases it.
            listener.onCameraError();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Nulling the field makes a second call do nothing, as when onPause follows a switch
            // whose open failed.
            camera = null;
        }
    }

    private Camera.CameraInfo cameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }
}
