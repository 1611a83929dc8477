/*
 * Static test helpers that build input photos with a known pixel layout and check decoded output
 * pixels, allowing for the small changes that JPEG compression makes.
 */
package com.renrilin.amd;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test pictures: a light photo with dark rectangles, written as JPEG, and a colour check. */
public final class Pictures {

  private Pictures() {
  }

  /** A white width x height JPEG with a black rectangle at each {left, top, right, bottom}. */
  public static File jpeg(File file, int width, int height, int[]... dark) throws IOException {
    Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    photo.eraseColor(Color.WHITE);
    Paint black = new Paint();
    black.setColor(Color.BLACK);
    for (int[] r : dark) {
      // Every rectangle is drawn on the same bitmap; {0, 0, 150, 400} on a 300x400 picture
      // blackens its left half.
      new Canvas(photo).drawRect(r[0], r[1], r[2], r[3], black);
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return file;
  }

  /** Puts a file where the app's pictures folder should be, so that no picture can be written. */
  public static void blockFolder() throws IOException {
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    pictures.mkdirs();
    // createNewFile returns false when the name already exists, even as a folder, so this fails if
    // an AMD entry is already there.
    assertTrue(new File(pictures, "AMD").createNewFile());
  }

  /** Asserts that the pixel at x, y is the expected colour, within JPEG's losses. */
  public static void assertColour(int expected, Bitmap bitmap, int x, int y) {
    int actual = bitmap.getPixel(x, y);
    // Each channel may be off by at most 39: a decoded #262626 still counts as black, but #282828
    // does not. Alpha is never compared, and the message masks it off.
    assertTrue(String.format("pixel %d,%d is #%06X, not #%06X", x, y, actual & 0xFFFFFF, expected & 0xFFFFFF),
        Math.abs(Color.red(actual) - Color.red(expected)) < 40
            && Math.abs(Color.green(actual) - Color.green(expected)) < 40
            && Math.abs(Color.blue(actual) - Color.blue(expected)) < 40);
  }
}
