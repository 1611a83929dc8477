/*
 * Shows a captured photo under an overlay drawn by a DragDropView, and lets the user pick a job
 * for the overlay, save the combined image, share it, or retake the photo. onCreate decodes the
 * photo and face data from the launching Intent. A layout listener adds the drawing view once the
 * image view has its size. The popup, the save dialog and the share handlers all read the
 * overlay's job and geometry from that view, so they rely on that first layout having run.
 * Temporary share images and the original capture are tracked so that onDestroy can delete them.
 */
package com.renrilin.amd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.renrilin.amd.R;
import com.renrilin.amd.constant.Constant;
import com.renrilin.amd.save.ImageBuilder;
import com.renrilin.amd.view.DragDropView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyFaceActivity extends Activity {

	/**
	 * Decoded photo, shown in myView and passed to ImageBuilder on every save; a retake recycles
	 * it and sets it to null.
	 */
	private Bitmap bmp;
	private ImageView myView;
	
	private DragDropView mDrawingView;
	/**
	 * Stays 0 until the first layout pass adds the drawing view, then becomes 1.
	 */
	private int drawingViewsAdded = 0;
	/**
	 * Image view size in pixels, read at the first layout and passed to both the drawing view and
	 * ImageBuilder; both are 0 until then.
	 */
	private int imageViewWidth;
	private int imageViewHeight;

	/**
	 * Display centre, set in onWindowFocusChanged and read when the job popup opens.
	 */
	private Point screenCenter;
	/**
	 * Face position and eye distance from the launching Intent, handed once to the drawing view;
	 * eyeDistance is 0 when the EYEDIST extra is absent.
	 */
	private PointF facePos;
	private float eyeDistance = 0;
	
	/**
	 * File of the captured photo, taken from the Intent data; it is deleted on retake and again in
	 * onDestroy.
	 */
	private Uri uri;
	/**
	 * Location of the latest successful save, whether permanent or a temporary image for sharing.
	 */
	private Uri savedUri;
	
	boolean picErased;
	private AlertDialog dialog;

	/**
	 * Paths of temporary share images for onDestroy to delete; count is the next free slot, so at
	 * most 30 paths are kept.
	 */
	private String[] tmp = new String[30];
	private int count = 0;

	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_activity_editor);

		Intent intent = getIntent();

		myView = findViewById(R.id.imageView2);
		
		// The BITMAP extra must be present, because its length is read without a check; the photo
		// arrives as encoded image bytes.
		byte[] byteArray = intent.getByteArrayExtra("BITMAP");
		bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		facePos = intent.getParcelableExtra("FACEPOS");
		eyeDistance = intent.getFloatExtra("EYEDIST", 0);
		uri = getIntent().getData();

		myView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {

				// The global layout listener runs on every layout pass, so drawingViewsAdded makes
				// the drawing view get built only once. The view sizes read here are only known after
				// layout, which is why this is not done directly in onCreate.
				if (drawingViewsAdded == 0) {
					/* Get the dimensions of the imageView so the user doesn't
					 * draw the character and save places beyond those limits
					 * (Wouldn't show up otherwise) */

					imageViewWidth = myView.getWidth();
					imageViewHeight = myView.getHeight();

					/* Set the image */
					
					myView.setImageBitmap(bmp);

					/* Initializing the drawing view and passing as parameter different
					 * details of the picture, including the characteristics of the facial
					 * triangle */

					mDrawingView = new DragDropView(MyFaceActivity.this);

					mDrawingView.setDrawingViewData(imageViewWidth, imageViewHeight, facePos, eyeDistance, 0);
					mDrawingView.postInvalidate();
					LinearLayout mDrawingPad = findViewById(R.id.view_drawing_pad);
					mDrawingPad.addView(mDrawingView);

					drawingViewsAdded++;
				}
			}
		});
	}

	/**
	 * Closes a dialog that is still showing, so it does not outlive the activity's window.
	 */
	public void onPause() {
		super.onPause();
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Only logs the outcome: a file that cannot be removed makes delete() return false and logs a
	 * warning, and any thrown exception is logged as an error instead of being passed on.
	 */
	public void deletePicture(String path) {
		try {

			File mediaFile = new File(path);

			if (mediaFile.delete()) {
				Log.i(Constant.TAG + getClass().getSimpleName(), path + " deleted.");
			}

			else {
				Log.w(Constant.TAG + getClass().getSimpleName(), path + " delete operation failed.");
			}
		}

		catch (Exception e) {
			Log.e(Constant.TAG + getClass().getSimpleName(), "Eception deleting file.", e);
		}
	}

	/**
	 * The dialog is kept in a field so that onPause can dismiss it.
	 */
	public void saveImage(View v) {
		dialog = showSaveBox();
		dialog.show();
	}

	public void takeAgain(View v) {
		dialog = showRetakeBox();
		dialog.show();
	}

	public void showPopup(View view) {
		showPopup(this, screenCenter);
	}

	/**
	 * Recomputes the screen centre on each focus change. A 1080x1920 display gives screenCenter =
	 * (540, 960), which showPopup uses to centre the popup.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		screenCenter = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenCenter.x = size.x / 2;
		screenCenter.y = size.y / 2;
	}

	/**
	 * Removes the original capture and every recorded share image; slots in tmp that were never
	 * filled are null and are skipped.
	 */
	public void onDestroy() {
		super.onDestroy();
		deletePicture(uri.getPath());
		for (int i = 0; i < tmp.length; i++) {
			if (tmp[i] != null) {
				deletePicture(tmp[i]);
			}
		}
	}

	private void showPopup(final Activity context, Point center) {
		// Inflate the popup_layout.xml
		float density = context.getResources().getDisplayMetrics().density;
		// Popup size of 220x250 dp converted to pixels; at density 2.0 this gives 440x500.
		int popupWidth = Math.round(220 * density);
		int popupHeight = Math.round(250 * density);

		LinearLayout viewGroup = context.findViewById(R.id.popup);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);

		// Creating the PopupWindow
		final PopupWindow popup = new PopupWindow(context);
		popup.setContentView(layout);
		popup.setWidth(LayoutParams.WRAP_CONTENT);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		// Being focusable lets the popup receive key events, so Back closes it.
		popup.setFocusable(true);

		// Clear the default translucent background
		popup.setBackgroundDrawable(new BitmapDrawable());

		// Shifts the top-left corner by half the popup size so that the popup is centred on center,
		// e.g. 540 - 440/2 = 320.
		popup.showAtLocation(layout, Gravity.NO_GRAVITY, center.x - popupWidth / 2, center.y - popupHeight / 2);

		// The nine buttons map, in this order, to changeJob indices 0 to 8, and each click also
		// dismisses the popup.
		ImageButton luchador = layout.findViewById(R.id.luchadorBtn);
		ImageButton granadero = layout.findViewById(R.id.granaderoBtn);
		ImageButton herrero = layout.findViewById(R.id.herreroBtn);
		ImageButton mariachi = layout.findViewById(R.id.mariachiBtn);
		ImageButton mecanico = layout.findViewById(R.id.mecanicoBtn);
		ImageButton organillero = layout.findViewById(R.id.organilleroBtn);
		ImageButton payaso = layout.findViewById(R.id.payasoBtn);
		ImageButton policia = layout.findViewById(R.id.policiaBtn);
		ImageButton boxeador = layout.findViewById(R.id.boxeadorBtn);

		luchador.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mDrawingView.changeJob(0);
				popup.dismiss();
			}
		});

		granadero.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mDrawingView.changeJob(1);
				popup.dismiss();
			}
		});

		herrero.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mDrawingView.changeJob(2);
				popup.dismiss();
			}
		});

		mariachi.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mDrawingView.changeJob(3);
				popup.dismiss();
			}
		});

		mecanico.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mDrawingView.changeJob(4);
				popup.dismiss();
			}
		});

		organillero.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mDrawingView.changeJob(5);
				popup.dismiss();
			}
		});

		payaso.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mDrawingView.changeJob(6);
				popup.dismiss();
			}
		});

		policia.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mDrawingView.changeJob(7);
				popup.dismiss();
			}
		});

		boxeador.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mDrawingView.changeJob(8);
				popup.dismiss();
			}
		});
	}

	/**
	 * Renders the photo with the overlay's current job and geometry. savedUri is replaced only
	 * when the save succeeds; otherwise it keeps its previous value and false is returned.
	 */
	private boolean saveTmpImage() {
		ImageBuilder mySave = new ImageBuilder(this);
		mySave.setParams(bmp, imageViewWidth, imageViewHeight, mDrawingView.getJobId(), mDrawingView.getImgXPos(),
				mDrawingView.getImgYPos(), mDrawingView.getImgWidth(), mDrawingView.getImgHeight());
		boolean saved = mySave.saveTmpPicture();
		if (saved)
			savedUri = mySave.getSavedUri();
		return saved;
	}

	public void shareOnFacebook(View view) {
		// Nothing is shared or recorded unless this share's own image was saved.
		if (!saveTmpImage())
			return;
		// Once all 30 slots are used, later shares still go ahead, but their files are no longer
		// recorded for deletion.
		if (count < tmp.length) {
			tmp[count] = savedUri.getPath();
			count++;
		}
		// Only installed share targets whose package or activity name contains this word are
		// offered.
		share("facebook", savedUri.getPath());
	}

	/**
	 * Same flow as shareOnFacebook, but it matches apps containing "twitter".
	 */
	public void shareOnTwitter(View view) {
		if (!saveTmpImage())
			return;
		if (count < tmp.length) {
			tmp[count] = savedUri.getPath();
			count++;
		}
		share("twitter", savedUri.getPath());
	}

	/**
	 * Builds one ACTION_SEND intent for each installed activity whose package or class name
	 * contains nameApp, ignoring case; for example, a package named com.example.facebook.app
	 * matches "facebook". Each intent carries the image as a file Uri, plus a subject and hashtag
	 * text, and is pinned to its package.
	 */
	private void share(String nameApp, String imagePath) {

		try {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("image/jpeg");
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					targetedShare.setType("image/jpeg");

					if (info.activityInfo.packageName.toLowerCase().contains(nameApp)
							|| info.activityInfo.name.toLowerCase().contains(nameApp)) {
						targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Edited Photo");
						targetedShare.putExtra(Intent.EXTRA_TEXT, "#AMD2013 #OFICIOS");
						targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
						targetedShare.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
					}
				}
				// The first matching intent becomes the chooser's main target and the rest are
				// added as initial intents, so the chooser lists only matching apps.
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
				startActivity(chooserIntent);
			}
		} catch (Exception e) {
			Log.v("VM", "Exception while sending image on" + nameApp + " " + e.getMessage());
		}
	}

	/**
	 * Asks whether to retake the photo; choosing No only closes the dialog.
	 */
	private AlertDialog showRetakeBox() {

		return new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
				.setTitle("Foto").setMessage("¿Deseas volver a tomarte la foto?")
				.setPositiveButton("Sí", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Frees the bitmap and the original capture before returning to the
						// camera. finish() keeps Back from returning here. The image view lets go
						// of the bitmap first, as the screen is drawn again before it closes.
						myView.setImageBitmap(null);
						bmp.recycle();
						bmp = null;
						deletePicture(uri.getPath());
						Intent intent = new Intent(MyFaceActivity.this, CameraActivity.class);
						startActivity(intent);
						finish();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
	}

	/**
	 * Asks before saving permanently with savePicture and reports the result in a toast; savedUri
	 * changes only when the save succeeds.
	 */
	private AlertDialog showSaveBox() {

		return new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
				.setTitle("Guardar")
				.setMessage("¿Desea guardar la imagen? (Esta se guardará en su folder de imagenes por defecto)")
				.setPositiveButton("Sí", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Uses the same inputs as saveTmpImage: the photo, the image view size,
						// and the overlay's job and geometry.
						ImageBuilder mySave = new ImageBuilder(MyFaceActivity.this);
						mySave.setParams(bmp, imageViewWidth, imageViewHeight, mDrawingView.getJobId(),
								mDrawingView.getImgXPos(), mDrawingView.getImgYPos(), mDrawingView.getImgWidth(),
								mDrawingView.getImgHeight());
						if (mySave.savePicture()) {
							Toast.makeText(getApplicationContext(), "Imagen guardada", Toast.LENGTH_SHORT).show();
							savedUri = mySave.getSavedUri();
						} else {
							Toast.makeText(getApplicationContext(), "No se pudo guardar", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
	}
}
