/*
 * Adapter that hands the bitmap straight to TensorImage, which converts it itself.
 */
package app.vision.image.convert;

import android.graphics.Bitmap;

import app.vision.image.BitmapLoader;

import org.tensorflow.lite.support.image.TensorImage;

public class TensorImageLoader implements BitmapLoader {
  @Override
  public void load(Bitmap bitmap, Object data) {
    ((TensorImage) data).load(bitmap);
  }
}
