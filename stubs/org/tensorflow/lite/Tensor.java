/*
 * Stand-in for TensorFlow Lite's Android Tensor: the shape and type of a tensor of the desktop
 * runtime (org.bytedeco) behind the Interpreter stand-in.
 */
package org.tensorflow.lite;

import org.bytedeco.tensorflowlite.TfLiteIntArray;
import org.bytedeco.tensorflowlite.TfLiteTensor;

public final class Tensor {

  private final TfLiteTensor tensor;

  Tensor(TfLiteTensor tensor) {
    this.tensor = tensor;
  }

  public int[] shape() {
    TfLiteIntArray dims = tensor.dims();
    int[] shape = new int[dims.size()];
    for (int i = 0; i < shape.length; i++) {
      shape[i] = dims.data(i);
    }
    return shape;
  }

  public DataType dataType() {
    switch (tensor.type()) {
      case 1:
        return DataType.FLOAT32;
      case 2:
        return DataType.INT32;
      case 3:
        return DataType.UINT8;
      case 4:
        return DataType.INT64;
      // Other tensor types throw here, though TensorFlow Lite's Tensor also reports INT8, BOOL and
      // STRING.
      default:
        throw new IllegalArgumentException("Unsupported tensor type " + tensor.type());
    }
  }
}
