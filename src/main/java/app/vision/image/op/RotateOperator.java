/*
 * Rotates the container's bitmap counter-clockwise by whole quarter turns and reloads the
 * container from the rotated copy. A count that reduces to zero returns the container untouched.
 */
package app.vision.image.op;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import app.vision.image.TensorContainer;

import org.raltano.nglite.exception.NGLiteException;

public class RotateOperator<T extends TensorContainer> implements TensorOperator<T> {

    public final int quarterTurns;

    public RotateOperator(int quarterTurns) {
        // Java's remainder keeps the sign, so 5 becomes 1, while -1 stays -1 and turns the image
        // clockwise once.
        this.quarterTurns = (quarterTurns % 4);
    }

    @NonNull
    @Override
    public T apply(@NonNull T data) {
        Bitmap bitmap = data.bitmap;

        if (quarterTurns != 0) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postTranslate(w * 0.5f, h * 0.5f);
            // Rotation here is counter-clockwise.
            matrix.postRotate(-90 * quarterTurns);
            // Odd turn counts swap the sides; for example, a 640x480 image becomes 480x640.
            matrix.postTranslate(
                    (quarterTurns % 2 == 0 ? w : h) * 0.5f, (quarterTurns % 2 == 0 ? h : w) * 0.5f);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);

            try {
                data.loadBitmap(bitmap);
            } catch (NGLiteException e) {
                throw new IllegalArgumentException(e);
            }
        }

        return data;
    }
}
