/*
 * Shows one costume bitmap over a photo and lets the user drag it with a finger.
 * setDrawingViewData stores the view size, a face point and an eye distance. setPosition then
 * scales these from Constant.PIC_WIDTH/PIC_HEIGHT picture space to view space and has resizeImage
 * decode and scale the drawable for the current job id. It then places the bitmap's top-left
 * corner relative to the face. onTouchEvent moves that corner as the finger moves, and onDraw
 * paints the bitmap there, so setDrawingViewData must run before any touch, size getter or
 * changeJob call.
 */
package com.renrilin.amd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.renrilin.amd.R;
import com.renrilin.amd.constant.Constant;

public class DragDropView extends View {
    private Context mContext;

    private Bitmap        bitmap;
    /**
     * x and y hold the last touch point; bm_offsetx/bm_offsety hold where inside the bitmap the
     * drag began, so the image keeps that grip point under the finger instead of jumping its
     * corner there.
     */
    private float         x,y, bm_offsetx, bm_offsety;
    /**
     * Top-left corner of the bitmap in view pixels, set by setPosition and moved by dragging; it
     * may be negative or lie past the view edge.
     */
    private float         bm_x = 0, bm_y = 0;
    /**
     * True only between an ACTION_DOWN that lands inside the bitmap and the next event handled by
     * the default branch.
     */
    private boolean       dm_touched = false;

    /**
     * Inputs from setDrawingViewData: view size, face point and eye distance in picture
     * coordinates, and the job id 0 to 8 that picks drawable, size and offset.
     */
    private int        ivw;
    private int        ivh;
    private PointF mFace;
    private float eyeDist;
    private int myJob;

    public DragDropView(Context context) {
        super(context);
        this.mContext = context;
    }

    public int getJobId() {
        return myJob;
    }
    public float getImgXPos() { return bm_x; }
    public float getImgYPos() {
        return bm_y;
    }
    /**
     * These getters read the scaled bitmap, so they are valid only after setDrawingViewData and
     * report the eye-distance-based size, not the drawable's own size.
     */
    public int getImgWidth() {
        return bitmap.getWidth();
    }
    public int getImgHeight() {
        return bitmap.getHeight();
    }


    public void setDrawingViewData(int imgview_width, int imgview_height, PointF pf, float eye, int jobid) {
        this.ivw = imgview_width;
        this.ivh = imgview_height;
        this.mFace = pf;
        this.eyeDist = eye;
        this.myJob = jobid;
        // Recomputes the bitmap and its position at once, so the getters and onDraw see the new
        // data together.
        setPosition();
    }

    public void setPosition() {
        // If ivw is twice Constant.PIC_WIDTH, x_scale_factor is 2 and a face at x = 100 lands at
        // 200 in the view.
        double x_scale_factor = (double) ivw / Constant.PIC_WIDTH;
        double y_scale_factor = (double) ivh / Constant.PIC_HEIGHT;

        double my_x_pos = mFace.x* x_scale_factor;
        double my_y_pos = mFace.y* y_scale_factor;
        // The eye distance is scaled with the horizontal factor only, so a view stretched unevenly
        // still sizes the bitmap by its width ratio.
        double my_eye_dist = eyeDist* x_scale_factor;

        bitmap = resizeImage(myJob,my_eye_dist);

        // Jobs 0 to 2 center the bitmap on the face; later jobs shift it up and some sideways by
        // job-specific amounts. getWidth() / 2 is integer division, so a width of 129 gives 64.
        if(myJob == 0 || myJob == 1 || myJob == 2 ) {
            bm_x = (float) (my_x_pos) - bitmap.getWidth() / 2;
            bm_y = (float) (my_y_pos) - bitmap.getHeight() / 2;
        }
        else if (myJob == 3) { // mariachi
            bm_x = (float) (my_x_pos) +10 - bitmap.getWidth() / 2;
            // h / 2 is computed in int math before the 1.6 factor: for h = 101 it is 50, putting
            // the top 80 pixels above the face.
            bm_y = (float) ((float) (my_y_pos) - bitmap.getHeight() / 2 * 1.6);
        }
        else if(myJob == 4){ // mecanico
            bm_x = (float) (my_x_pos) - bitmap.getWidth()/2;
            bm_y = (float) ((float) (my_y_pos) - bitmap.getHeight()/2*1.3);
        }
        else if(myJob == 5){ // organillero
            bm_x = (float) (my_x_pos) - 10 - bitmap.getWidth() / 2;
            bm_y = (float) ((float) (my_y_pos) - bitmap.getHeight()*1.1);
        }
        else if(myJob == 6){ // payaso
            bm_x = (float) (my_x_pos) - bitmap.getWidth() / 2;
            bm_y = (float) ((float) (my_y_pos) - bitmap.getHeight() / 1.4);
        }
        else if(myJob == 7){ // policia
            bm_x = (float) (my_x_pos) - bitmap.getWidth() / 2;
            // The bitmap's bottom edge lines up with the face point.
            bm_y = (float) (my_y_pos) - bitmap.getHeight();
        }
        else if(myJob == 8){ // boxeador
            bm_x = (float) (my_x_pos) -5 - bitmap.getWidth() / 2;
            bm_y = (float) (my_y_pos) - bitmap.getHeight() / 2;
        }
    }

    /**
     * Recycles the current bitmap before setPosition decodes a new one, keeping the stored face
     * data and view size; any dragged position is replaced by the new job's default.
     */
    public void changeJob(int id) {
        this.myJob = id;
        bitmap.recycle();
        bitmap = null;
        setPosition();
        invalidate();
    }

    /**
     * Decodes the drawable chosen by job, then scales it to a target size from the eye distance.
     * The size factors are picked by the field myJob, not the parameter; setPosition passes myJob,
     * so they agree.
     */
    private Bitmap resizeImage(int job, double eyedist) {
        Bitmap mB = null;
        switch(job){
            case 0:
                mB = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.luchador);
                break;
            case 1:
                mB = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.granadero);
                break;
            case 2:
                mB = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.herrero);
                break;
            case 3:
                mB = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mariachi);
                break;
            case 4:
                mB = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mecanico);
                break;
            case 5:
                mB = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.organillero);
                break;
            case 6:
                mB = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.payaso);
                break;
            case 7:
                mB = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.policia);
                break;
            case 8:
                mB = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.boxeador);
                break;
        }

        // mB is still null here for a job outside 0 to 8, so such ids throw at this line.
        int width = mB.getWidth();
        int height = mB.getHeight();
        float factor_width = 0;
        float factor_height = 0;
        if(myJob == 0 ){ // luchador
            // The cast truncates eyedist before multiplying: 40.7 becomes 40, giving a 128 by 168
            // target for job 0.
            factor_width = (int) eyedist * 3.2f;
            factor_height = (int) eyedist * 4.2f;
        }
        else if(myJob == 1 || myJob == 2){ // granadero, herrero
            factor_width = (int) eyedist * 3.5f;
            factor_height = (int) eyedist * 4;
        }
        else if(myJob == 3){ // mariachi
            factor_width = (int) eyedist * 8f;
            factor_height = (int) eyedist * 4.5f;
        }
        else if(myJob == 4){ // mecanico
            factor_width = (int) eyedist * 2.5f;
            factor_height = (int) eyedist * 3f;
        }
        else if(myJob == 5){ // organillero
            factor_width = (int) eyedist * 3.5f;
            factor_height = (int) eyedist * 2f;
        }
        else if(myJob == 6){ // payaso
            factor_width = (int) eyedist * 3.5f;
            factor_height = (int) eyedist * 3.5f;
        }
        else if(myJob == 7){ // policia
            factor_width = (int) eyedist * 3f;
            factor_height = (int) eyedist * 2.5f;
        }
        else if(myJob == 8){ // boxeador
            factor_width = (int) eyedist * 2f;
            // Job 8 height is just the truncated eye distance, for example 40 for 40.7.
            factor_height = (int) eyedist;
        }

        // calculate the scale
        float scaleWidth = factor_width / width;
        // Separate x and y factors let the aspect ratio change to fit the target box.
        float scaleHeight = factor_height / height;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(mB, 0, 0,
                width, height, matrix, true);
        mB.recycle();
        return resizedBitmap;
    }


    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(bitmap != null)
            canvas.drawBitmap(bitmap, bm_x, bm_y, null);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        switch ( action ) {
            case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();

                    // Strict comparisons mean a touch exactly on the border starts no drag;
                    // touches outside leave dm_touched false so the image stays put.
                    if (x>bm_x && x<bm_x+bitmap.getWidth())
                        if (y>bm_y && y<bm_y+bitmap.getHeight()) {
                            // Remember relative offset of touchpoint from left/top of the image
                            bm_offsetx = x - bm_x;
                            bm_offsety = y - bm_y;

                            dm_touched = true;          // Start drag&drop operation
                        }

                    break;

            case MotionEvent.ACTION_MOVE:
                    x = event.getX();
                    y = event.getY();

                    if (dm_touched) {
                        // The (int) cast drops the fractional finger position, so the image moves
                        // in whole-pixel steps offset by the stored grip point.
                        bm_x = (int)x - bm_offsetx;
                        bm_y = (int)y - bm_offsety;
                    }
                    break;

            // Every other action, including ACTION_UP and ACTION_CANCEL, ends the drag.
            default:
                    dm_touched = false;
        }

        // Redraws after every event, even when nothing moved.
        invalidate();

        // Returning true claims the whole gesture, so MOVE and UP events keep arriving even when
        // the first touch missed the bitmap.
        return true;
    }
}
