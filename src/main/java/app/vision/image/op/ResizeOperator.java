/*
 * Scales the container's current bitmap to a fixed width and height without keeping the aspect
 * ratio, then reloads the container from the scaled bitmap.
 */
package app.vision.image.op;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import app.vision.image.TensorContainer;

import org.raltano.nglite.exception.NGLiteException;

public class ResizeOperator<T extends TensorContainer> implements TensorOperator<T> {

  public final int height;
  public final int width;
  public final boolean bilinear;

  public enum ResizeMethod {
    BILINEAR,
    NEAREST_NEIGHBOR
  }

  public ResizeOperator(int targetHeight, int targetWidth, ResizeMethod resizeMethod) {
    this.height = targetHeight;
    this.width = targetWidth;
    // Any choice other than BILINEAR, including null, clears the filter flag passed to
    // createScaledBitmap and so gives nearest-neighbor scaling.
    this.bilinear = resizeMethod == ResizeMethod.BILINEAR;
  }

  @NonNull @Override
  public T apply(@NonNull T data) {
    Bitmap resized = Bitmap.createScaledBitmap(data.bitmap, width, height,
            bilinear);

    try {
      data.loadBitmap(resized);
    } catch (NGLiteException e) {
      throw new IllegalArgumentException(e);
    }
    return data;
  }
}
