/*
 * Checks the image operators and the TensorContainer loaders on small generated bitmaps under
 * Robolectric. blocks builds images whose expected pixel values can be worked out by hand. Each
 * test then loads a bitmap into a container, applies one operator or a whole pipeline, and
 * compares the container's array, shape or bitmap with those values. The last test covers the
 * mapping from PyTorch dtypes to TFLite data types.
 */
package app.vision.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.vision.image.convert.BitmapConverter;
import app.vision.image.op.CropOrPadOperator;
import app.vision.image.op.NormalizeOperator;
import app.vision.image.op.OperatorPipeline;
import app.vision.image.op.ResizeOperator;
import app.vision.image.op.RotateOperator;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pytorch.DType;
import org.pytorch.Tensor;
import org.raltano.nglite.exception.NGLiteException;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/** The image operators and the containers that they load. */
@RunWith(RobolectricTestRunner.class)
public class ImageOpsTest {

  /** Rows of colours, each row's colours side by side in equal columns. */
  static Bitmap blocks(int blockWidth, int blockHeight, int[][] colours) {
    // The image is as wide as the block width times the number of columns, and as tall as the
    // block height times the number of rows; for example, blocks(3, 2, a 2 by 2 grid) gives 6 by
    // 4.
    Bitmap bitmap = Bitmap.createBitmap(blockWidth * colours[0].length,
        blockHeight * colours.length, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < bitmap.getHeight(); y++) {
      for (int x = 0; x < bitmap.getWidth(); x++) {
        // Integer division maps each pixel to its block: with blockWidth 3, x = 4 gives 4 / 3 = 1,
        // the second column.
        bitmap.setPixel(x, y, colours[y / blockHeight][x / blockWidth]);
      }
    }
    return bitmap;
  }

  @Test
  public void pipelineCropsResizesTurnsAndNormalizes() throws Exception {
    // 6 by 4 in quarters; the crop to 4 by 4 keeps two columns of each.
    Bitmap image = blocks(3, 2, new int[][] {{Color.RED, Color.BLUE}, {Color.GREEN, Color.WHITE}});
    TensorContainer<TensorBuffer> container =
        new TensorContainer<>(TensorBuffer.createDynamic(DataType.FLOAT32));
    // The operators run in the order they are added: crop 6 by 4 to 4 by 4, then nearest-neighbour
    // resize so that each 2 by 2 quarter becomes one pixel, then a quarter turn, then
    // normalization.
    OperatorPipeline<TensorContainer<TensorBuffer>> pipeline =
        new OperatorPipeline.Builder<TensorContainer<TensorBuffer>>()
            .addOperator(new CropOrPadOperator<>(4, 4))
            .addOperator(new ResizeOperator<>(2, 2, ResizeOperator.ResizeMethod.NEAREST_NEIGHBOR))
            .addOperator(new RotateOperator<>(1))
            .addOperator(new NormalizeOperator<>(127.5f, 127.5f))
            .build();
    // The bitmap is loaded before process runs, because the pipeline works on whatever the
    // container holds at that point.
    container.loadBitmap(image);

    TensorBuffer result = pipeline.process(container).data;

    // A counter-clockwise quarter turn: blue, white above red, green.
    assertArrayEquals(new int[] {2, 2, 3}, result.getShape());
    // Normalizing with 127.5 and 127.5 maps a channel value v to (v - 127.5) / 127.5, so 0 becomes
    // -1 and 255 becomes 1. The values read, in interleaved RGB: blue (-1, -1, 1), white (1, 1,
    // 1), red (1, -1, -1) and green (-1, 1, -1).
    assertArrayEquals(new float[] {-1, -1, 1, 1, 1, 1, 1, -1, -1, -1, 1, -1},
        result.getFloatArray(), 0.001f);
  }

  @Test
  public void cropOrPadCentresASmallerImage() throws Exception {
    TensorContainer<TensorBuffer> container =
        new TensorContainer<>(TensorBuffer.createDynamic(DataType.FLOAT32));
    // One operator instance is applied first to a 5 by 5 image and then to a 1 by 1 image, so the
    // test shows that the second call measures the newly loaded bitmap rather than sizes kept from
    // the first call.
    CropOrPadOperator<TensorContainer<TensorBuffer>> cropOrPad = new CropOrPadOperator<>(3, 3);
    container.loadBitmap(blocks(5, 5, new int[][] {{Color.RED}}));
    cropOrPad.apply(container);
    container.loadBitmap(blocks(1, 1, new int[][] {{Color.WHITE}}));

    Bitmap padded = cropOrPad.apply(container).bitmap;

    // Centring one pixel in 3 by 3 puts it at an offset of (3 - 1) / 2 = 1 on each axis.
    assertEquals(Color.WHITE, padded.getPixel(1, 1));
    // The padded border is Color.TRANSPARENT, which is 0 in every channel.
    assertEquals(Color.TRANSPARENT, padded.getPixel(0, 0));
    assertEquals(Color.TRANSPARENT, padded.getPixel(2, 2));
  }

  @Test
  public void normalizeIsAnIdentityOnlyWithAZeroMeanAndFailsOnOtherContainers() {
    TensorContainer<TensorBuffer> container =
        new TensorContainer<>(TensorBuffer.createDynamic(DataType.FLOAT32));

    // A (0, 0) operator returns the very same container, and a (1, 0) operator is refused in the
    // constructor. So a zero second argument is accepted only together with a zero first argument.
    assertSame(container, new NormalizeOperator<TensorContainer<TensorBuffer>>(0f, 0f).apply(container));
    assertThrows(IllegalArgumentException.class, () -> new NormalizeOperator<>(1f, 0f));
    // A container holding a FloatBuffer passes construction but is refused when apply runs.
    assertThrows(IllegalArgumentException.class, () -> new NormalizeOperator<TensorContainer<FloatBuffer>>(
        127.5f, 127.5f).apply(new TensorContainer<>(FloatBuffer.allocate(3))));
  }

  @Test
  public void loadBitmapFillsEachTypeItTakes() throws Exception {
    // The first pixel's channels are 0x33, 0x66 and 0x99, which are 51, 102 and 153. The second
    // pixel is white, 255 in each channel.
    Bitmap image = blocks(1, 1, new int[][] {{0xFF336699, Color.WHITE}});

    TensorContainer<TensorBuffer> buffer =
        new TensorContainer<>(TensorBuffer.createDynamic(DataType.FLOAT32));
    buffer.loadBitmap(image);
    // A TensorBuffer receives interleaved channels with shape [1, 2, 3]: height 1, width 2, three
    // channels.
    assertArrayEquals(new float[] {51, 102, 153, 255, 255, 255}, buffer.data.getFloatArray(), 0f);
    assertArrayEquals(new int[] {1, 2, 3}, buffer.getShape());

    TensorContainer<FloatBuffer> planes = new TensorContainer<>(FloatBuffer.allocate(6));
    planes.loadBitmap(image);
    // A FloatBuffer receives planes instead: both reds, then both greens, then both blues.
    assertArrayEquals(new float[] {51, 255, 102, 255, 153, 255}, planes.data.array(), 0f);

    TensorContainer<TensorImage> tensorImage = new TensorContainer<>(new TensorImage(DataType.FLOAT32));
    tensorImage.loadBitmap(image);
    assertArrayEquals(new float[] {51, 102, 153, 255, 255, 255}, tensorImage.getFloatArray(), 0f);

    TensorContainer<Tensor> tensor = new TensorContainer<>(Tensor.fromBlob(new float[1], new long[] {1}));
    tensor.loadBitmap(image);
    // A PyTorch Tensor is replaced by one of shape [1, 3, 1, 2], which is batch, channels, height,
    // width. Its values are normalized, so the first value is (0.2 - 0.485) / 0.229, about -1.245.
    assertArrayEquals(new long[] {1, 3, 1, 2}, tensor.data.shape());
    // Red 0x33 with torchvision's mean 0.485 and std 0.229.
    assertEquals((0x33 / 255f - 0.485f) / 0.229f, tensor.data.getDataAsFloatArray()[0], 0.001f);

    // A ByteBuffer container only keeps the bitmap, the same instance that was passed in.
    TensorContainer<ByteBuffer> bytes = new TensorContainer<>(ByteBuffer.allocate(1));
    bytes.loadBitmap(image);
    assertSame(image, bytes.bitmap);

    // A container holding a type that no loader handles, here a String, makes loadBitmap throw
    // NGLiteException.
    assertThrows(NGLiteException.class, () -> new TensorContainer<>("text").loadBitmap(image));
  }

  @Test
  public void onlyFourPyTorchTypesConvert() throws Exception {
    assertEquals(DataType.INT64, BitmapConverter.toDataType(DType.INT64));
    // FLOAT64 has no mapping, so toDataType throws NGLiteException instead of returning a value.
    assertThrows(NGLiteException.class, () -> BitmapConverter.toDataType(DType.FLOAT64));
  }
}
