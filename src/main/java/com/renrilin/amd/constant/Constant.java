/*
 * Holds shared constants: a log tag prefix, output picture size, JPEG quality levels and timing
 * values.
 */
package com.renrilin.amd.constant;

public class Constant {

	public static final String TAG = "AMD/";


	public static final int PIC_HEIGHT			= 640;
	public static final int PIC_WIDTH			= 480;
	public static final int PREVIEW__MAX_WIDTH 	= 640;
	public static final int PIC_MAX_WIDTH 		= 1280;
	public static final int SPLASH_TIMER		= 2000;
	/**
	 * Equals PIC_WIDTH / PIC_HEIGHT, so 480 / 640 = 0.75.
	 */
	public static final double ASPECT_RATIO		= 0.75;
	public static final int PIC_LQ				= 90;
	public static final int PIC_HQ				= 100;

	public static final int MAX_FACES 			= 1;
}
