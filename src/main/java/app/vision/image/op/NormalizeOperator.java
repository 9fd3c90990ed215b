package app.vision.image.op;

import androidx.annotation.NonNull;

import app.vision.image.TensorContainer;

import org.raltano.nglite.exception.NGLiteException;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.common.SupportPreconditions;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;
import org.tensorflow.lite.support.tensorbuffer.TensorBufferFloat;

public class NormalizeOperator<T extends TensorContainer> implements TensorOperator<T> {
  /** The mean values to be subtracted first for each channel. */
  public final float[] mean;
  /** The standard deviation values to divide then for each channel. */
  public final float[] stddev;
  /** The number of channels this Op is applied to; always 1 here. */
  public final int numChannels;

  /** Whether this is an identity Op. */
  public final boolean identity;

  /**
   * Initializes a NormalizeOperator. When applied, every value becomes
   * (value - mean) / stddev.
   *
   * @param mean the mean value to be subtracted first.
   * @param stddev the standard deviation value to divide then.
   * @throws IllegalArgumentException if {@code stddev} is zero.
   */
  public NormalizeOperator(float mean, float stddev) {
    // With a zero mean, a zero or infinite stddev falls back to 1.
    if (mean == 0) {
      // A zero mean with a zero or infinite stddev becomes an identity. A nonzero mean with a zero
      // stddev still fails the check below.
      if (stddev == 0 || Float.isInfinite(stddev)) {
        stddev = 1f;
      }
    }
    SupportPreconditions.checkArgument(stddev != 0, "Stddev cannot be zero.");
    // An identity returns input untouched, skipping the float copy and reload.
    this.identity = mean == 0 && stddev == 1;
    this.mean = new float[] {mean};
    this.stddev = new float[] {stddev};
    this.numChannels = this.mean.length;
  }

  /**
   * Applies the defined normalization and loads the result back into {@code input}.
   *
   * @return {@code input}.
   * @throws IllegalArgumentException if {@code numChannels} is neither 1 nor the size of last axis
   *     of {@code input}, or if the normalized values could not be loaded back.
   */
  @NonNull @Override
  public T apply(@NonNull T input) {
    if (identity) {
      return input;
    }
    // If getShape throws, shape stays empty. The check below still passes only because
    // numChannels is 1.
    int[] shape = new int[0];
    try {
      shape = input.getShape();
    } catch (NGLiteException e) {
      e.printStackTrace();
    }
    // Make sure either (1) all channels share one mean/stddev or (2) the size of means/stddevs
    // matches the size of last axis.
    SupportPreconditions.checkArgument(
        numChannels == 1 || (shape.length != 0 && shape[shape.length - 1] == numChannels),
        "Number of means (stddevs) is not same with number of channels (size of last axis).");

    // If getFloatArray throws, values stays empty and the loop does nothing.
    float[] values = new float[0];
    try {
      values = input.getFloatArray();
    } catch (NGLiteException e) {
      e.printStackTrace();
    }
    int channelIndex = 0;
    for (int valueIndex = 0; valueIndex < values.length; ++valueIndex) {
      // channelIndex cycles through the channels over the flattened array. With mean 127.5 and
      // stddev 127.5, 255 becomes 1.0 and 0 becomes -1.0.
      values[valueIndex] = (values[valueIndex] - mean[channelIndex]) / stddev[channelIndex];
      channelIndex = (channelIndex + 1) % numChannels;
    }

    TensorBuffer outputBuf;
    try {
      // A dynamic buffer takes its shape from loadArray. A fixed-size one needs values.length to
      // equal the product of shape.
      outputBuf = input.isDynamic()
              ? TensorBufferFloat.createDynamic(DataType.FLOAT32) : TensorBufferFloat.createFixedSize(shape, DataType.FLOAT32);
      outputBuf.loadArray(values, shape);
      input.loadTensorBuffer(outputBuf);
    } catch (NGLiteException e) {
      throw new IllegalArgumentException(e);
    }

    return input;
  }
}
