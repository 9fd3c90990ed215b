/*
 * Center-crops or center-pads the container's current bitmap to a fixed size by drawing it onto
 * one reused ARGB output bitmap, then reloads the container from that bitmap. Each axis is decided
 * on its own, so an image can be cropped in width and padded in height in the same call.
 */
package app.vision.image.op;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import app.vision.image.TensorContainer;

import org.raltano.nglite.exception.NGLiteException;

public class CropOrPadOperator<T extends TensorContainer> implements TensorOperator<T> {

  /**
   * Created once and redrawn on every apply; every container loaded from this operator shares this
   * same bitmap object.
   */
  public final Bitmap output;
  public final int height;
  public final int width;

  public CropOrPadOperator(int targetHeight, int targetWidth) {
    height = targetHeight;
    width = targetWidth;
    output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
  }

  @NonNull @Override
  public T apply(@NonNull T data) {
    Bitmap bitmap = data.bitmap;
    int inputWidth = bitmap.getWidth();
    int inputHeight = bitmap.getHeight();

    int dstLeft = 0;
    int dstTop = 0;
    int srcLeft = 0;
    int srcTop = 0;
    int srcRight = inputWidth;
    int srcBottom = inputHeight;
    int dstRight = width;
    int dstBottom = height;

    // Pad (center the input) when the target is larger, otherwise crop around the center.
    if (width > inputWidth) {
      // For a 300-wide target and a 200-wide input, dstLeft is 50 and dstRight is 250. An odd gap
      // puts the extra pixel on the right.
      dstLeft = (width - inputWidth) / 2;
      dstRight = dstLeft + inputWidth;
    } else {
      // For a 640-wide input and a 224-wide target, source columns 208 to 432 are kept.
      srcLeft = (inputWidth - width) / 2;
      srcRight = srcLeft + width;
    }

    if (height > inputHeight) {
      dstTop = (height - inputHeight) / 2;
      dstBottom = dstTop + inputHeight;
    } else {
      srcTop = (inputHeight - height) / 2;
      srcBottom = srcTop + height;
    }
    Rect inputRect = new Rect(srcLeft, srcTop, srcRight, srcBottom);
    Rect outputRect = new Rect(dstLeft, dstTop, dstRight, dstBottom);

    // Clear what the previous image left, so that padding stays transparent.
    output.eraseColor(Color.TRANSPARENT);
    Canvas canvas = new Canvas(output);

    canvas.drawBitmap(bitmap, inputRect, outputRect, null);

    try {
      // Reloading turns the drawn pixels into the container's data. An unsupported data type
      // surfaces as an IllegalArgumentException.
      data.loadBitmap(output);
    } catch (NGLiteException e) {
      throw new IllegalArgumentException(e);
    }
    return data;
  }
}
