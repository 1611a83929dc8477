/*
 * Runs the capture screen, whose layout holds a CameraFragment. takePicture disables the pressed
 * button, asks the fragment for a picture and plays a shutter sound. The fragment hands back the
 * bitmap through onPictureTaken, which saves it as a JPEG in the public Pictures folder and opens
 * FaceDetectorActivity on that file. The back key returns to ManualActivity with VALUE "ok". A
 * camera error shows a toast and finishes.
 */
package com.renrilin.amd.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.renrilin.amd.R;
import com.renrilin.amd.constant.Constant;
import com.renrilin.amd.fragment.CameraFragment;
import com.renrilin.amd.listener.CameraFragmentListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Escenario usando la camara como front-end de captura de datos, para el
 * escenario final (Reconocimiento facial en la aplicacion).
 */
public class CameraActivity extends Activity implements CameraFragmentListener {

    /**
     * Created in onCreate and released in onDestroy, so takePicture can only play it while the
     * activity is alive.
     */
    private MediaPlayer mp;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Agrega sonido para cada captura de imagen
        mp = MediaPlayer.create(this, R.raw.cam_shutter);

        setContentView(R.layout.activity_camera);

    }

    /**
     * {@inheritDoc}
     */
    public void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's native resources, and clearing the field keeps the released
        // player from being reused.
        mp.release();
        mp = null;

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        boolean result;

        // Back is consumed by returning true: a fresh ManualActivity is started with VALUE "ok",
        // so it logs the value and shows no error dialog. Other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent i = new Intent(this, ManualActivity.class);
                i.putExtra("VALUE", "ok");
                this.startActivity(i);
                this.finish();
                result = true;
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCameraError() {
        Toast.makeText(this, getString(R.string.toast_error_camera_preview), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Metodo para la captura de imagenes usando la camara.
     *
     * @param v
     */
    public void takePicture(View v) {
        // disable button
        v.setEnabled(false);
        // get an image from the camera
        CameraFragment cameraFragment = ((CameraFragment) getFragmentManager().findFragmentById(R.id.camera_fragment));
        // The image arrives later through onPictureTaken, so the sound plays when the capture is
        // requested, not when the image comes back.
        cameraFragment.takePicture();
        mp.start();
    }

    public void switchCamera(View v) {
        CameraFragment cameraFragment = ((CameraFragment) getFragmentManager().findFragmentById(R.id.camera_fragment));
        cameraFragment.switchCamera();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPictureTaken(Bitmap bitmap) {
        FileOutputStream fos = null;

        // Save bitmap to location with name below
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));

        // A folder that is missing and cannot be created stops the save with only a toast.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            showSavingPictureErrorToast();
        } else {
            // Names follow "AMD_yyyy-MM-dd HH-mm-ss.jpg" with one-second resolution, so two
            // captures in the same second get the same path and the second overwrites the first.
            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(new Date());
            File f = new File(mediaStorageDir.getPath() + File.separator + "AMD_" + dateTime + ".jpg");
            boolean saved = false;

            try {
                fos = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, Constant.PIC_LQ, fos);
                fos.flush();
                // Closing inside the try means a failed close also counts as not saved. The
                // finally block closes again only when an exception skipped this line, and closing
                // a closed FileOutputStream has no effect.
                fos.close();
                saved = true;
            } catch (IOException e) {
                showSavingPictureErrorToast();
                Log.w(Constant.TAG + getClass().getSimpleName(), "IOException saving bitmap", e);
            } catch (Exception e) {
                showSavingPictureErrorToast();
                Log.w(Constant.TAG + getClass().getSimpleName(), "Exception saving bitmap", e);
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    Log.w(Constant.TAG + getClass().getSimpleName(), "IOException closing stream", e);
                }
            }

            // The bitmap is recycled whatever the outcome and must not be used after this point.
            bitmap.recycle();

            // A picture that was not written whole goes no further: its file is removed and, as
            // when the folder is missing, only the toast is shown and the activity stays open.
            if (!saved) {
                f.delete();
                return;
            }

            // The file URI goes to FaceDetectorActivity, which decodes it and deletes the file
            // when no face is found. Finishing here keeps this screen off the back stack.
            Intent i = new Intent(this, FaceDetectorActivity.class);
            i.setData(Uri.fromFile(f));
            startActivity(i);
            finish();
        }
    }

    /**
     * Shows an error saving picture toast.
     */
    private void showSavingPictureErrorToast() {
        Toast.makeText(this, getText(R.string.toast_error_save_picture), Toast.LENGTH_SHORT).show();
    }
}
