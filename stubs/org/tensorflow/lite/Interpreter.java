/*
 * Stand-in for TensorFlow Lite's Android Interpreter, whose native library does not load on a
 * desktop JVM: it hands the model on to the desktop TensorFlow Lite runtime (org.bytedeco). Inputs
 * are ByteBuffers in native order; outputs are a ByteBuffer or nested float arrays.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.util.Collections;
import java.util.Map;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.tensorflowlite.BuiltinOpResolver;
import org.bytedeco.tensorflowlite.FlatBufferModel;
import org.bytedeco.tensorflowlite.InterpreterBuilder;
import org.bytedeco.tensorflowlite.TfLiteTensor;

public final class Interpreter implements AutoCloseable {

  /** The runtime reads the model from these bytes while it lives, so they are kept. */
  private final BytePointer modelBytes;
  private final FlatBufferModel model;
  /** Empty until the builder puts the interpreter that it makes into it. */
  private final org.bytedeco.tensorflowlite.Interpreter interpreter =
      new org.bytedeco.tensorflowlite.Interpreter((Pointer) null);

  public Interpreter(MappedByteBuffer modelBuffer) {
    byte[] bytes = new byte[modelBuffer.capacity()];
    modelBuffer.duplicate().rewind().get(bytes);
    modelBytes = new BytePointer(bytes);
    model = FlatBufferModel.BuildFromBuffer(modelBytes, bytes.length);
    if (model == null || model.isNull()
        || new InterpreterBuilder(model, new BuiltinOpResolver()).apply(interpreter) != 0
        || interpreter.isNull() || interpreter.AllocateTensors() != 0) {
      throw new IllegalArgumentException("Cannot create an interpreter for this model.");
    }
  }

  public Tensor getInputTensor(int index) {
    return new Tensor(interpreter.input_tensor(index));
  }

  public Tensor getOutputTensor(int index) {
    return new Tensor(interpreter.output_tensor(index));
  }

  public void run(Object input, Object output) {
    runForMultipleInputsOutputs(new Object[] {input}, Collections.singletonMap(0, output));
  }

  public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
    for (int i = 0; i < inputs.length; i++) {
      // Each input is cast to ByteBuffer, so an array input throws ClassCastException here.
      // TensorFlow Lite's Interpreter also accepts Java arrays as inputs.
      data(interpreter.input_tensor(i)).put(((ByteBuffer) inputs[i]).duplicate().rewind());
    }
    if (interpreter.Invoke() != 0) {
      throw new IllegalStateException("Inference failed.");
    }
    for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
      ByteBuffer data = data(interpreter.output_tensor(output.getKey()));
      if (output.getValue() instanceof ByteBuffer) {
        ((ByteBuffer) output.getValue()).put(data);
      } else {
        // Any output that is not a ByteBuffer is filled as nested float arrays. TensorFlow Lite's
        // Interpreter fills int, long and byte arrays according to the tensor's type.
        fill(output.getValue(), data.asFloatBuffer());
      }
    }
  }

  private static ByteBuffer data(TfLiteTensor tensor) {
    return tensor.data().raw().capacity(tensor.bytes()).asByteBuffer().order(ByteOrder.nativeOrder());
  }

  private static void fill(Object array, FloatBuffer values) {
    if (array instanceof float[]) {
      values.get((float[]) array);
    } else {
      for (Object row : (Object[]) array) {
        fill(row, values);
      }
    }
  }

  @Override
  public void close() {
    interpreter.close();
    model.close();
    modelBytes.close();
  }
}
