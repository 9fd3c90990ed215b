/*
 * Adapter that writes a bitmap into a TensorBuffer target as interleaved RGB integers with shape
 * height, width, 3.
 */
package app.vision.image.convert;

import android.graphics.Bitmap;

import app.vision.image.BitmapLoader;

import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class TensorBufferLoader implements BitmapLoader {
  @Override
  public void load(Bitmap bitmap, Object data) {
    BitmapConverter.convertToTensorBuffer(bitmap, (TensorBuffer) data);
  }
}
