/*
 * Wraps one tensor-like value together with the last bitmap loaded into it, and picks each
 * operation by the value's runtime type. Bitmaps reach TensorBuffer, TensorImage and FloatBuffer
 * values through a static registry of loaders keyed by class. A PyTorch Tensor is rebuilt from the
 * pixels, and a ByteBuffer only records the bitmap. Shape, float-array and dynamic queries work
 * only for TensorBuffer and TensorImage; every other type raises NGLiteException.
 */
package app.vision.image;

import app.vision.image.convert.FloatBufferLoader;
import app.vision.image.convert.TensorBufferLoader;
import app.vision.image.convert.TensorImageLoader;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.raltano.nglite.exception.NGLiteException;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class TensorContainer<T> {
  /**
   * Filled once in the static block. Entries are looked up by fixed class constants after an
   * instanceof test, not by data.getClass(), so subclasses of the three types still find their
   * loader.
   */
  public static final Map<Class, BitmapLoader> loaders = new HashMap<Class, BitmapLoader>();

  static {
    loaders.put(TensorBuffer.class, new TensorBufferLoader());
    loaders.put(TensorImage.class, new TensorImageLoader());
    loaders.put(FloatBuffer.class, new FloatBufferLoader());
  }

  public T data;

  /**
   * The image operators read this as their source image, so loadBitmap must have run before any of
   * them is applied.
   */
  public Bitmap bitmap;

  public TensorContainer(@NonNull T data) {
    this.data = data;
  }

  public void loadBitmap(Bitmap bitmap) throws NGLiteException {
    if (data instanceof TensorImage) {
      loaders.get(TensorImage.class).load(bitmap, data);
      this.bitmap = bitmap;
    } else if (data instanceof TensorBuffer) {
      loaders.get(TensorBuffer.class).load(bitmap, data);
      this.bitmap = bitmap;
    } else if (data instanceof FloatBuffer) {
      loaders.get(FloatBuffer.class).load(bitmap, data);
      this.bitmap = bitmap;
    } else if (data instanceof Tensor) {

      // Sized for three float planes; for example, a 224x224 bitmap needs 150528 floats.
      FloatBuffer buffer = Tensor.allocateFloatBuffer(bitmap.getWidth() * bitmap.getHeight() * 3);
      TensorImageUtils.bitmapToFloatBuffer(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
              TensorImageUtils.TORCHVISION_NORM_MEAN_RGB, TensorImageUtils.TORCHVISION_NORM_STD_RGB,
              buffer, 0);
      // After this line, data refers to a new 1x3xHxW tensor instead of the Tensor the container
      // was built with.
      data = (T) Tensor.fromBlob(buffer, new long[]{1, 3, bitmap.getHeight(), bitmap.getWidth()});
      this.bitmap = bitmap;
    } else if (data instanceof ByteBuffer) {
      // A ByteBuffer is not filled; only the bitmap is kept for later operators.
      this.bitmap = bitmap;
    } else {
      throw new NGLiteException("Unsupported Operation: loadBitmap for type "
                +data.getClass().getName());
    }
  }
  /**
   * A TensorBuffer value is swapped for the given buffer, while a TensorImage loads the buffer in
   * place.
   */
  public void loadTensorBuffer(TensorBuffer tensorBuffer) throws NGLiteException {
    if (data instanceof TensorBuffer) {
      data = (T) tensorBuffer;
    } else if (data instanceof TensorImage) {
      ((TensorImage) data).load(tensorBuffer);
    } else {
      throw new NGLiteException("Unsupported Operation: loadTensorBuffer for type "
                +data.getClass().getName());
    }
  }

  /**
   * Like getFloatArray and isDynamic, this reads a TensorImage through its backing TensorBuffer,
   * so all three report on the same buffer.
   */
  public int[] getShape() throws NGLiteException {
    if(data instanceof TensorBuffer) {
      return ((TensorBuffer) data).getShape();
    } else if(data instanceof TensorImage) {
      return ((TensorImage) data).getTensorBuffer().getShape();
    } else {
      throw new NGLiteException("Unsupported Operation: getShape for type "
                +data.getClass().getName());
    }
  }

  public float[] getFloatArray() throws NGLiteException {
    if(data instanceof TensorBuffer) {
      return ((TensorBuffer) data).getFloatArray();
    } else if(data instanceof TensorImage) {
      return ((TensorImage) data).getTensorBuffer().getFloatArray();
    } else {
      throw new NGLiteException("Unsupported Operation: getFloatArray for type "
                +data.getClass().getName());
    }
  }
  public boolean isDynamic() throws NGLiteException {
    if(data instanceof TensorBuffer) {
      return ((TensorBuffer) data).isDynamic();
    } else if(data instanceof TensorImage) {
      return ((TensorImage) data).getTensorBuffer().isDynamic();
    } else {
      throw new NGLiteException("Unsupported Operation: isDynamic for type "
                +data.getClass().getName());
    }
  }
}
