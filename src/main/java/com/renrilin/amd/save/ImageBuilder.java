/*
 * Builds a fixed 480x640 picture from a received bitmap, an overlay and name strip picked by a
 * type index 0 to 8, a logo and a footer, and writes it as a JPEG. The JPEG goes into a subfolder
 * named after the app's name string inside the public Pictures directory. Callers set everything
 * through setParams, then call savePicture or saveTmpPicture. Each save first runs setImageBitmap,
 * which fills the bitmap fields that the save later recycles and clears. Only savePicture hands
 * the file to the media scanner, and getSavedUri reports the file of the last successful save.
 */
package com.renrilin.amd.save;

import static com.renrilin.amd.constant.Constant.PIC_HEIGHT;
import static com.renrilin.amd.constant.Constant.PIC_HQ;
import static com.renrilin.amd.constant.Constant.PIC_WIDTH;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.renrilin.amd.R;
import com.renrilin.amd.constant.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageBuilder {
	/** Uri of the saved picture */
	private Uri 	savedUri;

	/** Bitmap received from the takePicture callback */
	private Bitmap	mReceived;
	/** Scaled headwear bitmap */
	private Bitmap  mObject;
	/**
	 * Composed output bitmap. It is rebuilt on each save attempt and recycled after a successful
	 * write.
	 */
	private Bitmap	mBitmap;
	/**
	 * Logo, footer and name-strip bitmaps are decoded again on every setImageBitmap call and
	 * released together with mBitmap.
	 */
	private Bitmap 	logoMark;
	private Bitmap  footMark;
	private Bitmap jobName;
	/**
	 * Size of the space in which the position and attach size are given. The ratios in
	 * setImageBitmap map that space onto PIC_WIDTH x PIC_HEIGHT.
	 */
	private float imageViewWidth;
	private float imageViewHeight;
	/** Position of the headwear */
	private float mXPos;
	private float mYPos;
	/**
	 * Overlay size, in the same space as mXPos and mYPos.
	 */
	private int mAttachWidth;
	private int mAttachHeight;
	/** type of head attached */
	private int mType;
	/**
	 * Supplies resources, the folder name string, toasts and the media scanner context.
	 */
	private Context myContext;

	public ImageBuilder(Context c) {
		myContext = c;
	}

	/**
	 * Only stores the values and does no drawing. It must run before either save method, because
	 * setImageBitmap reads every field set here.
	 */
	public void setParams(Bitmap bm, float imgViewWidth, float imgViewHeight, int type, float xPos, float yPos, int headAttachWidth, int headAttachHeight) {
		mReceived 		= bm;
		imageViewWidth 	= imgViewWidth;
		imageViewHeight = imgViewHeight;
		mType 			= type;
		mXPos 			= xPos;
		mYPos 			= yPos;
		mAttachWidth 	= headAttachWidth;
		mAttachHeight 	= headAttachHeight;
	}

	/**
	 * Draws the image with a headwear, logo and footer
	 *
	 * @return true if a received bitmap was set, false otherwise
	 */
	private boolean setImageBitmap() {
		/** Canvas for the final image */
		Canvas mCanvas;

		mBitmap	= Bitmap.createBitmap(PIC_WIDTH, PIC_HEIGHT, Bitmap.Config.ARGB_8888);
		logoMark = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.gh_small);
		footMark = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.pic_foot);
		jobName = getJobImgFoot();
		// Scale factors from view space to output space. For example, a 960x1280 view gives
		// 480/960 = 0.5 and 640/1280 = 0.5.
		float wRatio = PIC_WIDTH  / imageViewWidth;
		float hRatio = PIC_HEIGHT / imageViewHeight;
		// Position and size are scaled the same way. With the 0.5 ratios, xPos 200 becomes pX 100,
		// and an attach width of 300 becomes an overlay 150 wide.
		float pX = mXPos * wRatio;
		float pY = mYPos * hRatio;
		float mObjectWidth = mAttachWidth * wRatio;
		float mObjectHeight = mAttachHeight * hRatio;
		mObject = resizeImage(mObjectWidth,mObjectHeight);
		mCanvas	= new Canvas();
		mCanvas.setBitmap(mBitmap);
		// Draw order sets the layering: each later bitmap covers the earlier ones. The received
		// bitmap is drawn unscaled at the origin, so anything past 480x640 is clipped.
		mCanvas.drawBitmap(mReceived, 0, 0, null);
		mCanvas.drawBitmap(mObject, pX, pY, null);
		// The logo's right edge sits 20 px inside the right border, and its top is at its own
		// height minus 5. A 100x40 logo lands at x 360, y 35.
		mCanvas.drawBitmap(logoMark, PIC_WIDTH - logoMark.getWidth() - 20, logoMark.getHeight() - 5, null);
		mCanvas.drawBitmap(footMark, 0, PIC_HEIGHT - footMark.getHeight(), null);
		// The name strip is centred with integer division and sits 12 px above the bottom edge. A
		// 200x30 strip lands at x 140, y 598.
		mCanvas.drawBitmap(jobName, PIC_WIDTH / 2 - jobName.getWidth() / 2, PIC_HEIGHT - jobName.getHeight() - 12, null);

		// The returned flag is what both save methods use to decide whether to write a file.
		return mReceived != null;
	}

	/**
	 * Decodes the overlay for mType and scales it to the requested size. The float sizes are
	 * truncated by the int casts, so 150.9 becomes 150, and filtering is on.
	 */
	private Bitmap resizeImage(float imgWidth, float imgHeight) {
		Bitmap mB = null;

		switch (mType) {
		case 0:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.luchador);
		break;
		case 1:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.granadero);
		break;
		case 2: mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.herrero);
		break;
		case 3: mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.mariachi);
		break;
		case 4:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.mecanico);
		break;
		case 5:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.organillero);
		break;
		case 6:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.payaso);
		break;
		case 7:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.policia);
		break;
		case 8:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.boxeador);
		break;
		}
		return Bitmap.createScaledBitmap(mB, (int) imgWidth, (int) imgHeight, true);
	}

	/**
	 * Decodes the name strip drawn over the footer. It uses the same type index as resizeImage, so
	 * the overlay and strip always match.
	 */
	private Bitmap getJobImgFoot() {
		Bitmap mB = null;

		switch (mType) {
		case 0:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.luch_name);
		break;
		case 1:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.grn_name);
		break;
		case 2: mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.herr_name);
		break;
		case 3: mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.mrchi_name);
		break;
		case 4:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.meca_name);
		break;
		case 5:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.org_name);
		break;
		case 6:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.payaso_name);
		break;
		case 7:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.poli_name);
		break;
		case 8:mB = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.box_name);
		break;
		}

		return mB;
	}

	/**
	 * Text for the type that goes into the file name.
	 */
	private String getCurrentJobName() {
		String name = null;

		switch (mType) {
		case 0:name = "LUCH";
		break;
		case 1:name = "GRANADERO";
		break;
		case 2: name = "HERRERO";
		break;
		case 3: name = "MARIACHI";
		break;
		case 4:name = "MECANICO";
		break;
		case 5:name = "ORGANILLERO";
		break;
		case 6:name = "PAYASO";
		break;
		case 7:name = "POLICIA";
		break;
		case 8:name = "BOXEADOR";
		break;
		}

		return name;
	}

	/**
	 * Method to save preview frame with head attached to the external storage
	 * and register it with the media scanner.
	 *
	 * @return true if the picture was saved, false otherwise
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean savePicture() {
		/**
		 * Flag to be returned
		 */
		boolean saved 		= false;

		// A failed composition skips all file work and returns false.
		if (setImageBitmap()) {

			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), myContext.getString(R.string.app_name));  // mediaStorageDir is the the directory to save the picture
			// The folder is created on first use. If it can't be created, a toast is shown and
			// false is returned without writing.
			if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()) {
				showSavingPictureErrorToast();
			}
			else {

				String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(new Date());
				// The name is "AMD_", then the type name, then the timestamp with no separator, as
				// in AMD_MARIACHI plus "yyyy-MM-dd HH-mm-ss". Two saves of the same type within
				// one second get the same name, and the second write replaces the first file.
				File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "AMD_" +  getCurrentJobName() + timeStamp + ".jpg");

				/**
				 * Stream to JPG file
				 */
				FileOutputStream	stream 	= null;
				// An IOException shows the error toast, but any other exception is only logged.
				// Both paths return false and leave savedUri unchanged.
				try {
					stream = new FileOutputStream(mediaFile);
					mBitmap.compress(Bitmap.CompressFormat.JPEG, PIC_HQ, stream);
					stream.flush();
					stream.close();
				} catch (IOException e) {
					showSavingPictureErrorToast();
					Log.w(Constant.TAG + getClass().getSimpleName(),
							"IOException saving bitmap", e);
					return saved;
				} catch (Exception e1) {
					Log.w(Constant.TAG + getClass().getSimpleName(),
							"Exception saving bitmap", e1);
					return saved;
				} finally {
					closeQuietly(stream);
				}

				// With a null callback, the scan runs without any completion notice.
				MediaScannerConnection.scanFile(myContext,
						new String[]{mediaFile.toString()}, new String[]{"image/jpeg"}, null);

				// The composed and decoded bitmaps are freed here, so a later save must rebuild
				// them through setImageBitmap. mReceived is not recycled.
				mBitmap.recycle();
				mObject.recycle();
				logoMark.recycle();
				footMark.recycle();
				jobName.recycle();

				mBitmap 		= null;
				mObject 		= null;

				logoMark = null;
				footMark = null;
				jobName = null;

				// Set only after a successful write, so it always refers to the last file actually
				// saved.
				savedUri = Uri.fromFile(mediaFile);

				saved = true;
			}
		}

		return saved;
	}

	/**
	 * Method to save preview frame with head attached to the external storage
	 * without registering it with the media scanner.
	 *
	 * @return true if the picture was saved, false otherwise
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean saveTmpPicture() {
		/**
		 * Flag to be returned
		 */
		boolean saved 		= false;

		// Same steps as savePicture, except that the file is never passed to the media scanner.
		if (setImageBitmap()) {

			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), myContext.getString(R.string.app_name));  // mediaStorageDir is the the directory to save the picture
			if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()) {
				showSavingPictureErrorToast();
			}
			else {

				String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(new Date());
				File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "AMD_" +  getCurrentJobName() + timeStamp + ".jpg");

				/**
				 * Stream to JPG file
				 */
				FileOutputStream	stream 	= null;
				try {
					stream = new FileOutputStream(mediaFile);
					mBitmap.compress(Bitmap.CompressFormat.JPEG, PIC_HQ, stream);
					stream.flush();
					stream.close();
				} catch (IOException e) {
					showSavingPictureErrorToast();
					Log.w(Constant.TAG + getClass().getSimpleName(),
							"IOException saving bitmap", e);
					return saved;
				} catch (Exception e1) {
					Log.w(Constant.TAG + getClass().getSimpleName(),
							"Exception saving bitmap", e1);
					return saved;
				} finally {
					closeQuietly(stream);
				}

				mBitmap.recycle();
				mObject.recycle();
				logoMark.recycle();
				footMark.recycle();
				jobName.recycle();

				mBitmap 		= null;
				mObject 		= null;

				logoMark = null;
				footMark = null;
				jobName = null;

				savedUri = Uri.fromFile(mediaFile);

				saved = true;
			}
		}

		return saved;
	}


	/** Closes a stream that a failed write left open; closing it twice does no harm. */
	private static void closeQuietly(FileOutputStream stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			Log.w(Constant.TAG + ImageBuilder.class.getSimpleName(), "IOException closing stream", e);
		}
	}

	/**
	 * Returns null until a save succeeds.
	 */
	public Uri getSavedUri(){
		return savedUri;
	}


	/**
	 * Shown for a folder that can't be created and for an IOException while writing.
	 */
	private void showSavingPictureErrorToast() {
		Toast.makeText(myContext, myContext.getText(R.string.toast_error_save_picture), Toast.LENGTH_SHORT).show();
	}

}
