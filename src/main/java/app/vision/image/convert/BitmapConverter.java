/*
 * Static helpers that map PyTorch element types to TensorFlow Lite ones and unpack ARGB bitmap
 * pixels into RGB numbers, dropping alpha. One writes interleaved height-by-width-by-3 integers
 * into a TensorBuffer. The other writes three float planes into a FloatBuffer by absolute index.
 */
package app.vision.image.convert;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;

import org.raltano.nglite.exception.NGLiteException;
import org.raltano.nglite.util.Logger;
import org.pytorch.DType;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class BitmapConverter {
  static {
    new Logger();
  }

  public static DataType toDataType(DType dType) throws NGLiteException {
    switch (dType) {
      case UINT8:
        return DataType.UINT8;
      case FLOAT32:
        return DataType.FLOAT32;

      case INT32:
        return DataType.INT32;
      case INT64:
        return DataType.INT64;
      // Any DType outside these four raises NGLiteException.
      default:
        throw new NGLiteException("Unsupported DataType for org.pytorch.DType.");
    }
  }


  public static void convertToTensorBuffer(Bitmap bitMap, TensorBuffer buffer) {
    int width = bitMap.getWidth();
    int height = bitMap.getHeight();
    int[] pixels = new int[width * height];
    bitMap.getPixels(pixels, 0, width, 0, 0, width, height);
    // Unpack each pixel into interleaved R, G, B values (height x width x 3).
    int[] rgb = new int[width * height * 3];
    int rgbIndex = 0;
    for (int i = 0; i < pixels.length; i++) {
      // A pixel 0xFF102030 yields R 16, G 32 and B 48. The mask after each shift drops the alpha
      // byte and the sign bits that the arithmetic shift brings in.
      rgb[rgbIndex++] = (pixels[i] >> 16) & 0xFF;
      rgb[rgbIndex++] = ((pixels[i] >> 8) & 0xFF);
      rgb[rgbIndex++] = (pixels[i] & 0xFF);
    }
    // Height comes first, so the shape matches the row-major order of the rgb array.
    int[] shape = new int[]{height, width, 3};
    buffer.loadArray(rgb, shape);
  }

  public static void convertToFloatBuffer(Bitmap bitMap, FloatBuffer buffer) {
    int width = bitMap.getWidth();
    int height = bitMap.getHeight();
    int[] pixels = new int[width * height];
    int length = width * height;
    bitMap.getPixels(pixels, 0, width, 0, 0, width, height);
    // Write the channels as separate planes: all R, then all G, then all B.
    for (int i = 0; i < length; i++) {
      float r = (float) ((pixels[i] >> 16) & 0xFF);
      float g = (float) (((pixels[i] >> 8) & 0xFF));
      float b = (float) (pixels[i] & 0xFF);

      // Absolute puts leave the buffer position unchanged. The buffer must hold at least 3 x width
      // x height floats; for example, G of pixel i lands at i + length.
      buffer.put(i, r);
      buffer.put(i + length, g);
      buffer.put(i + 2 * length, b);
    }
  }
}
