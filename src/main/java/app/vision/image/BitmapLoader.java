/*
 * Contract for writing a bitmap's pixels into a target data object.
 */
package app.vision.image;

import android.graphics.Bitmap;

public interface BitmapLoader<T> {

  public void load(Bitmap bitmap, T data);

}
