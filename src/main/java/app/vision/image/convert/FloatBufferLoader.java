/*
 * Adapter that fills a FloatBuffer target from a bitmap as three channel planes.
 */
package app.vision.image.convert;

import android.graphics.Bitmap;

import app.vision.image.BitmapLoader;

import java.nio.FloatBuffer;

public class FloatBufferLoader implements BitmapLoader {
  @Override
  public void load(Bitmap bitmap, Object data) {
    BitmapConverter.convertToFloatBuffer(bitmap, (FloatBuffer) data);
  }
}
