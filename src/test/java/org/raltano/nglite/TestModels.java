/*
 * Generates the test assets into the directory given as the only argument: two label files, four
 * TFLite flatbuffers built through the schema's object API, and two TorchScript zip archives. A
 * fresh Graph is used for each TFLite model. Its calls append tensors, constant buffers and
 * operators in order and return tensor indices, which are fed as inputs to later calls. build then
 * serializes everything as a single subgraph.
 */
package org.raltano.nglite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.tensorflow.lite.schema.BufferT;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.BuiltinOptions;
import org.tensorflow.lite.schema.BuiltinOptionsUnion;
import org.tensorflow.lite.schema.ModelT;
import org.tensorflow.lite.schema.OperatorCodeT;
import org.tensorflow.lite.schema.OperatorT;
import org.tensorflow.lite.schema.SoftmaxOptionsT;
import org.tensorflow.lite.schema.SubGraphT;
import org.tensorflow.lite.schema.TensorT;
import org.tensorflow.lite.schema.TensorType;

/**
 * Writes the small models and label files that the tests and the example read from the assets.
 * Every model scores the mean red, green and blue of its input, so a solid colour names itself.
 */
public class TestModels {

  public static final String LABELS = "red\ngreen\nblue\n";
  /** The detector's classes and the PyTorch outputs are one behind these lines. */
  public static final String LABELS_AFTER_ONE = "background\n" + LABELS;

  /**
   * args[0] must be given; it is the assets directory that the tests read, and it is created if
   * missing.
   */
  public static void main(String[] args) throws IOException {
    Path dir = Paths.get(args[0]);
    Files.createDirectories(dir);
    Files.write(dir.resolve("labels.txt"), LABELS.getBytes(StandardCharsets.UTF_8));
    Files.write(dir.resolve("labels_after_one.txt"), LABELS_AFTER_ONE.getBytes(StandardCharsets.UTF_8));
    Files.write(dir.resolve("classifier.tflite"), classifier());
    Files.write(dir.resolve("detector.tflite"), detector(false, 300, 300));
    Files.write(dir.resolve("detector_wide.tflite"), detector(false, 200, 300));
    Files.write(dir.resolve("detector_quant.tflite"), detector(true, 300, 300));
    // [1, 3, 224, 224] from the Tensor path; [224, 224, 3] from the TensorBuffer path.
    Files.write(dir.resolve("classifier_tensor.pt"), torchScript("torch.softmax(torch.mean(x, [2, 3]), 1)"));
    // The buffer classifier sees [224, 224, 3], so the mean runs over dimensions 0 and 1 and the
    // softmax over dimension 0. The tensor classifier above sees [1, 3, 224, 224] and reduces
    // dimensions 2 and 3.
    Files.write(dir.resolve("classifier_buffer.pt"), torchScript("torch.softmax(torch.mean(x, [0, 1]), 0)"));
  }

  /** float32 [1, 224, 224, 3], MEAN over height and width, SOFTMAX: [1, 3]. */
  static byte[] classifier() {
    Graph g = new Graph();
    int input = g.tensor(TensorType.FLOAT32, 1, 224, 224, 3);
    SoftmaxOptionsT softmax = new SoftmaxOptionsT();
    softmax.setBeta(1f);
    // The softmax is applied to the raw channel means, with no scaling; beta 1 leaves the exponent
    // as it is.
    int output = g.op(BuiltinOperator.SOFTMAX, BuiltinOptions.SoftmaxOptions, softmax, new int[] {1, 3},
        g.mean(input));
    return g.build(input, output);
  }

  /**
   * Input [1, height, width, 3], float32 scaled to [-1, 1), or uint8 cast to float. Outputs: boxes
   * [1, 10, 4], classes [1, 10], scores [1, 10] (the mean of channel i for detection i below 3,
   * scaled to [0, 1]) and the count [1], 3.
   */
  static byte[] detector(boolean quantized, int height, int width) {
    Graph g = new Graph();
    int input = g.tensor(quantized ? TensorType.UINT8 : TensorType.FLOAT32, 1, height, width, 3);
    // A uint8 input is first cast to float, because every output tensor that op creates is
    // FLOAT32; a float input is used as it is.
    int floats = quantized
        ? g.op(BuiltinOperator.CAST, (byte) 0, null, new int[] {1, height, width, 3}, input) : input;
    int mean = g.mean(floats);
    float[] boxes = new float[40];
    float[] classes = new float[10];
    // The score weights form a 10 by 3 matrix in row-major order, one row per detection and one
    // column per channel.
    float[] scoreWeights = new float[30];
    float[] scoreBias = new float[10];
    for (int i = 0; i < 10; i++) {
      // Box i is [0.1, 0.2, 0.5, 0.6] shifted by 0.02 * i. For i = 1 this gives 0.12, 0.22, 0.52,
      // 0.62, the box that NGLiteTest checks.
      float shift = 0.02f * i;
      System.arraycopy(new float[] {0.1f + shift, 0.2f + shift, 0.5f + shift, 0.6f + shift}, 0, boxes, 4 * i, 4);
    }
    for (int i = 0; i < 3; i++) {
      classes[i] = i;
      // Index 4 * i equals 3 * i + i, which is row i, column i, so score i reads only channel i.
      // Float gives 0.5 * mean + 0.5, mapping [-1, 1) to [0, 1). Quantized gives mean / 255,
      // mapping 0..255 to 0..1. Scores 3 to 9 stay 0.
      scoreWeights[4 * i] = quantized ? 1 / 255f : 0.5f;
      scoreBias[i] = quantized ? 0f : 0.5f;
    }
    // With all-zero weights the boxes are just the bias, so they never depend on the input. The
    // [1, 40] output is reshaped to [1, 10, 4].
    int locations = g.reshape(g.dense(mean, new float[120], boxes), 1, 10, 4);
    // The class ids are likewise constant: 0, 1, 2 and then 0 for the seven unused detections.
    int classIds = g.dense(mean, new float[30], classes);
    int scores = g.dense(mean, scoreWeights, scoreBias);
    // Zero weights plus a bias of 3 give [1, 1], reshaped to [1]: the count is always 3.
    int count = g.reshape(g.dense(mean, new float[3], new float[] {3}), 1);
    // The output order is boxes, classes, scores, count; the detector reads them by these
    // positions.
    return g.build(input, locations, classIds, scores, count);
  }

  /** A TFLite graph put together tensor by tensor. */
  static class Graph {
    final List<TensorT> tensors = new ArrayList<>();
    /**
     * Buffer 0 stays the empty buffer that the TFLite schema expects. Tensors with no data point
     * to it by default, so constants start at index 1.
     */
    final List<BufferT> buffers = new ArrayList<>(List.of(new BufferT()));
    final List<OperatorT> operators = new ArrayList<>();
    final List<OperatorCodeT> codes = new ArrayList<>();

    int tensor(byte type, int... shape) {
      TensorT tensor = new TensorT();
      tensor.setType(type);
      tensor.setShape(shape);
      tensor.setName("t" + tensors.size());
      tensors.add(tensor);
      return tensors.size() - 1;
    }

    /**
     * The constant's tensor is added first and then pointed at the buffer that was just appended,
     * so the tensor and buffer indices need not match.
     */
    int constant(byte type, int[] shape, ByteBuffer bytes) {
      int tensor = tensor(type, shape);
      int[] data = new int[bytes.capacity()];
      for (int i = 0; i < data.length; i++) {
        // BufferT holds its bytes as an int array; the & 0xFF mask turns a signed byte such as -1
        // into 255.
        data[i] = bytes.get(i) & 0xFF;
      }
      BufferT buffer = new BufferT();
      buffer.setData(data);
      buffers.add(buffer);
      tensors.get(tensor).setBuffer(buffers.size() - 1);
      return tensor;
    }

    int floats(int[] shape, float[] values) {
      // Constants are written little-endian, the byte order of TFLite buffers, whatever the host's
      // order.
      ByteBuffer bytes = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
      bytes.asFloatBuffer().put(values);
      return constant(TensorType.FLOAT32, shape, bytes);
    }

    int ints(int... values) {
      ByteBuffer bytes = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
      bytes.asIntBuffer().put(values);
      return constant(TensorType.INT32, new int[] {values.length}, bytes);
    }

    int op(int code, byte optionsType, Object options, int[] outputShape, int... inputs) {
      OperatorCodeT opcode = new OperatorCodeT();
      // The deprecated code is a single byte, so codes above 127 are capped at 127, the schema's
      // placeholder value. The full code goes in builtin_code.
      opcode.setDeprecatedBuiltinCode((byte) Math.min(code, 127));
      opcode.setBuiltinCode(code);
      opcode.setVersion(1);
      codes.add(opcode);
      OperatorT op = new OperatorT();
      op.setOpcodeIndex(codes.size() - 1);
      op.setInputs(inputs);
      // Every operator gets a new FLOAT32 output tensor, including CAST, whose options are not
      // set.
      int output = tensor(TensorType.FLOAT32, outputShape);
      op.setOutputs(new int[] {output});
      // Options type 0 together with null options leaves the operator without builtin options, so
      // MEAN, FULLY_CONNECTED, RESHAPE and CAST use their defaults.
      if (options != null) {
        BuiltinOptionsUnion union = new BuiltinOptionsUnion();
        union.setType(optionsType);
        union.setValue(options);
        op.setBuiltinOptions(union);
      }
      operators.add(op);
      return output;
    }

    /** [1, h, w, c] to the mean of each channel, [1, c]. */
    int mean(int input) {
      int[] shape = tensors.get(input).getShape();
      // Axes 1 and 2 are height and width. Because keep_dims is left at its default, the output is
      // [1, channels], for example [1, 3].
      return op(BuiltinOperator.MEAN, (byte) 0, null, new int[] {1, shape[3]}, input, ints(1, 2));
    }

    /** [1, n] times weights [bias.length, n] plus bias. */
    int dense(int input, float[] weights, float[] bias) {
      // n is taken from the input's second dimension, so the input must be two-dimensional, like
      // the [1, 3] output of mean.
      int n = tensors.get(input).getShape()[1];
      return op(BuiltinOperator.FULLY_CONNECTED, (byte) 0, null, new int[] {1, bias.length}, input,
          floats(new int[] {bias.length, n}, weights), floats(new int[] {bias.length}, bias));
    }

    int reshape(int input, int... shape) {
      return op(BuiltinOperator.RESHAPE, (byte) 0, null, shape, input, ints(shape));
    }

    /**
     * All tensors, operators, codes and buffers added so far go into one subgraph, with the given
     * input index and output indices in order.
     */
    byte[] build(int input, int... outputs) {
      SubGraphT graph = new SubGraphT();
      graph.setTensors(tensors.toArray(new TensorT[0]));
      graph.setOperators(operators.toArray(new OperatorT[0]));
      graph.setInputs(new int[] {input});
      graph.setOutputs(outputs);
      ModelT model = new ModelT();
      // Version 3 is the TFLite schema version that the runtime checks.
      model.setVersion(3);
      model.setOperatorCodes(codes.toArray(new OperatorCodeT[0]));
      model.setSubgraphs(new SubGraphT[] {graph});
      model.setBuffers(buffers.toArray(new BufferT[0]));
      return model.serializeToBinary();
    }
  }

  /** A TorchScript archive of one module, Model, whose forward returns the given expression of x. */
  static byte[] torchScript(String forward) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    data.write(new byte[] {(byte) 0x80, 2, 'c'});
    data.write("__torch__\nModel\n".getBytes(StandardCharsets.US_ASCII));
    data.write(new byte[] {')', (byte) 0x81, '}', 'X', 8, 0, 0, 0});
    data.write("training".getBytes(StandardCharsets.US_ASCII));
    data.write(new byte[] {(byte) 0x88, 's', 'b', '.'});
    // The TorchScript source defines class Model with an empty parameter list and a forward that
    // returns the given expression of x.
    String code = "class Model(Module):\n"
        + "  __parameters__ = []\n"
        + "  __buffers__ = []\n"
        + "  training : bool\n"
        + "  def forward(self: __torch__.Model,\n"
        + "    x: Tensor) -> Tensor:\n"
        + "    return " + forward + "\n";
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // Every entry sits under the model/ prefix and is written through stored, so none is
    // compressed.
    try (ZipOutputStream zip = new ZipOutputStream(file)) {
      stored(zip, "model/version", "3\n".getBytes(StandardCharsets.US_ASCII));
      stored(zip, "model/constants.pkl", new byte[] {(byte) 0x80, 2, ')', '.'});
      stored(zip, "model/data.pkl", data.toByteArray());
      stored(zip, "model/code/__torch__.py", code.getBytes(StandardCharsets.UTF_8));
    }
    return file.toByteArray();
  }

  /**
   * For STORED entries, ZipOutputStream needs the size and CRC set before putNextEntry, or it
   * throws a ZipException.
   */
  static void stored(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
    ZipEntry entry = new ZipEntry(name);
    CRC32 crc = new CRC32();
    crc.update(bytes);
    // Storing the entry uncompressed keeps each file's bytes exactly as written.
    entry.setMethod(ZipEntry.STORED);
    entry.setSize(bytes.length);
    entry.setCrc(crc.getValue());
    zip.putNextEntry(entry);
    zip.write(bytes);
    zip.closeEntry();
  }
}
