package com.renrilin.amd.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.renrilin.amd.R;
import com.renrilin.amd.constant.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Activity para identificar los rostros.
 */
public class FaceDetectorActivity extends Activity {

	/**
	 * Kept so the failure runnable can cancel the running task.
	 */
	private BitmapWorkerTask task;
	private Handler handler;
	private Uri uri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_detect);
		// File URI set by CameraActivity; used to read the image, to delete it on failure and
		// forwarded to MyFaceActivity.
		uri = this.getIntent().getData();
		this.loadBitmap();
	}

	/**
	 * Lanza la tarea de procesamiento de la imagen.
	 */
	public void loadBitmap() {
		task = new BitmapWorkerTask();
		task.execute();
	}

	/**
	 * Manipula el procesamiento de imagenes.
	 */
	class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

		private PointF facePos;
		/**
		 * Written by getFaces on the background thread and read in onPostExecute, which runs only
		 * after doInBackground returns.
		 */
		float eyeDistance;
		private Bitmap bitmapProcessed;

		/**
		 * Metodo llamado al inicio. Se define el handler.
		 */
		@Override
		protected void onPreExecute() {
			// Created in onPreExecute, which runs on the UI thread, so runnables posted to it run
			// on the main thread.
			handler = new Handler();
		}

		/**
		 * Metodo ejecutado en background.
		 */
		@Override
		protected Bitmap doInBackground(Integer... params) {
			bitmapProcessed = processImage();
			// get faces from the processed image; an image that could not be read has none
			facePos = (bitmapProcessed != null) ? getFaces(bitmapProcessed) : null;
			// A null result means no face was found and sends onPostExecute down the failure path.
			return (facePos != null) ? bitmapProcessed : null;
		}

		/**
		 * Metodo llamado una vez que se ejecuta doInBackground(). Se llama a la posicion de la cara.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {

			if (result != null) {
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				// The bitmap is passed on as JPEG bytes at quality 100 in the "BITMAP" extra,
				// together with the face midpoint and eye distance.
				result.compress(Bitmap.CompressFormat.JPEG, Constant.PIC_HQ, bs);

				// convert image to byte array
				byte[] byteArray = bs.toByteArray();
				result.recycle();
				Intent i = new Intent(FaceDetectorActivity.this, MyFaceActivity.class);
				i.putExtra("BITMAP", byteArray);
				// pass face position to save in the storage
				i.putExtra("FACEPOS", facePos);
				i.putExtra("EYEDIST", eyeDistance);
				i.setData(uri);
				startActivity(i);
				finish();
			} else {
				// Failure path: the runnable deletes the photo and returns to the manual with
				// VALUE "e".
				handler.post(runnable);
			}
		}

		/**
		 * Cancela la tarea, borra la foto y vuelve al manual indicando el error.
		 */
		private Runnable runnable = new Runnable() {
			public void run() {
				// VALUE "e" is what makes ManualActivity show the no-faces dialog.
				task.cancel(true);
				handler.removeCallbacks(runnable);

				if (bitmapProcessed != null) {
					bitmapProcessed.recycle();
					bitmapProcessed = null;
				}
				deletePicture(uri.getPath());
				Intent e = new Intent(FaceDetectorActivity.this, ManualActivity.class);
				e.putExtra("VALUE", "e");
				startActivity(e);
				finish();
			}
		};

		/**
		 * Procesamiento de la imagen, usando un constructor de bitmap factory
		 */
		private Bitmap processImage() {
			Bitmap bmp = null;
			Bitmap bmp2 = null;

			try {
				// get the uri to the image
				ContentResolver cr = getBaseContext().getContentResolver();
				InputStream in = cr.openInputStream(uri);

				// decode the input stream
				Bitmap bm = BitmapFactory.decodeStream(in);

				// resize bitmap to fit into canvas
				bmp = Bitmap.createScaledBitmap(bm, Constant.PIC_WIDTH, Constant.PIC_HEIGHT, true);
				// FaceDetector only accepts RGB_565 bitmaps whose size equals the one given to its
				// constructor, so the image is scaled to 480x640 and copied into an RGB_565 bitmap
				// of that size.
				bmp2 = Bitmap.createBitmap(Constant.PIC_WIDTH, Constant.PIC_HEIGHT, Bitmap.Config.RGB_565);
				new Canvas(bmp2).drawBitmap(bmp, 0, 0, null);
				bm.recycle();
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The scaled copy is no longer needed once drawn into bmp2; only bmp2 is returned.
			if (bmp != null) {
				bmp.recycle();
			}

			return bmp2;
		}

		/**
		 * Identifica las caras en el bitmap y devuelve el punto central del cuadrado que detecta.
		 */
		private PointF getFaces(Bitmap bmp) {
			// create the face detector, we use export RGB_565 as
			// Android requires
			FaceDetector faceDetector = new FaceDetector(Constant.PIC_WIDTH, Constant.PIC_HEIGHT, Constant.MAX_FACES);
			// Detector and array are sized for one face, so findFaces returns at most 1.
			FaceDetector.Face[] faces = new FaceDetector.Face[Constant.MAX_FACES];

			// Various FaceDetector.Face variable we'll need
			PointF eyesMP = new PointF();
			float confidence = 0.0f;

			// search for faces
			int faceFound = faceDetector.findFaces(bmp, faces);
			PointF midPoint = new PointF();
			Log.i("FaceDetector", "Number of faces found: " + faceFound);

			if (faceFound > 0) {
				// With a capacity of 1 this runs at most once; with more faces the last one found
				// would win.
				for (int i = 0; i < faceFound; ++i) {
					faces[i].getMidPoint(eyesMP);
					eyeDistance = faces[i].eyesDistance();
					confidence = faces[i].confidence();
					Log.i("FaceDetector", "Confidence: " + confidence + "");
					Log.i("FaceDetector", "midPointX : " + eyesMP.x + "");
					Log.i("FaceDetector", "midPointY : " + eyesMP.y + "");
					midPoint = eyesMP;
				}

				// return face position
				return midPoint;
			}

			// no faces found, just return null for face position
			return null;
		}

		/**
		 * Para borrar las fotos previamente tomadas.
		 * 
		 * @param path
		 */
		public void deletePicture(String path) {
			try {
				File jpegFile = new File(path);
				// File.delete returns false instead of throwing when the file cannot be removed;
				// that case is only logged.
				if (jpegFile.delete()) {
					Log.i(Constant.TAG + getClass().getSimpleName(), path + " deleted.");
				} else {
					Log.w(Constant.TAG + getClass().getSimpleName(), path + " delete operation failed.");
				}
			} catch (Exception e) {
				Log.e(Constant.TAG + getClass().getSimpleName(), "Eception deleting file.", e);
			}
		}
	}
}
