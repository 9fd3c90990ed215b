/*
 * Puts a TensorFlow Lite interpreter or a PyTorch module, chosen by the model's type, behind one
 * run method. The constructor stores the backend in a Holder. run then branches on type and
 * function: TFLite object detection packs the bitmap's pixels into the input ByteBuffer and fills
 * an output map, TFLite classification runs buffer to buffer, and PT_MOBILE goes through runTorch,
 * which copies the module's result into a new TensorBuffer. The tensor queries answer only for
 * TFLite and return null otherwise. close releases the backend and, when present, the options
 * holder's delegate.
 */
package org.raltano.nglite;

import app.vision.TensorHolder;
import app.torch.TorchModuleBox;
import app.vision.image.TensorContainer;
import app.vision.image.convert.BitmapConverter;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.raltano.nglite.exception.NGLiteException;
import org.raltano.nglite.func.ObjectDetector;
import org.raltano.nglite.model.Model;
import org.pytorch.IValue;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class Interpreter implements AutoCloseable{

    /**
     * Raw Holder whose value is a TorchModuleBox or a TFLite Interpreter; each method casts it
     * according to the model type.
     */
    public Holder backend;

    public Model model;

    public TensorHolder optionsHolder;

    /**
     * optionsHolder's delegate is not used to run, only closed with this interpreter. For any type
     * other than PT_MOBILE or TFLITE, backend stays null.
     */
    public Interpreter(Model model, TensorHolder optionsHolder) {

        this.model = model;
        this.optionsHolder = optionsHolder;


        switch (this.model.getMetadata().getType()) {
            case PT_MOBILE:

                // For PT_MOBILE the memory storage's model box must already be a TorchModuleBox.
                TorchModuleBox box = (TorchModuleBox) this.model.getMemoryStorage().getModelBox();

                backend = new Holder(box);
                break;
            case TFLITE:
                // For TFLITE the model box must be a memory-mapped buffer; a new TFLite
                // interpreter is built from it and owned by this object.
                MappedByteBuffer _model = (MappedByteBuffer) this.model.getMemoryStorage().getModelBox();
                org.tensorflow.lite.Interpreter _backend = new org.tensorflow.lite.Interpreter(_model);
                backend = new Holder(_backend);
                break;
            default: break;
        }

    }

    /**
     * Branches on model type, then on function; any other combination returns without touching
     * output. input.data and output.data must hold the types each branch casts to.
     */
    public void run(TensorContainer input, TensorContainer output) throws NGLiteException {

        switch (model.getMetadata().getType()) {
            case TFLITE:
                switch (model.getMetadata().getFunc()) {
                    case OBJECT_DETECTION:

                        ByteBuffer byteBuffer;

                        org.tensorflow.lite.Interpreter _backend = (org.tensorflow.lite.Interpreter) backend.value;

                        Bitmap bitmap = input.bitmap;

                        // The input shape is [1, height, width, 3].
                        int[] inputShape = getInputTensor(0).shape();
                        int width = inputShape[2];
                        int height = inputShape[1];

                        // One packed ARGB int per pixel at the model's input size.
                        int[] intValues = new int[width * height];

                        // Rows of width pixels, from the top-left of a bitmap of any size.
                        bitmap.getPixels(intValues, 0, width, 0, 0, Math.min(width, bitmap.getWidth()), Math.min(height, bitmap.getHeight()));

                        // The buffer must fit width*height*3 values, 1 byte each if quantized and
                        // 4 otherwise, as the detector builder allocates it.
                        byteBuffer = (ByteBuffer) input.data;

                        // Rewinding makes each call overwrite the buffer from position 0 instead
                        // of writing after the previous frame.
                        byteBuffer.rewind();

                        for (int i = 0; i < height; ++i) {
                            for (int j = 0; j < width; ++j) {
                                final int val = intValues[i * width + j];
                                // Quantized models take one byte per channel in RGB order. Float
                                // models take three floats scaled by (c - IMAGE_MEAN) / IMAGE_STD,
                                // so 0 gives -1.0 and 255 gives 0.9921875.
                                if (isQuantized()) {
                                    byteBuffer.put((byte) ((val >> 16) & 0xFF));
                                    byteBuffer.put((byte) ((val >> 8) & 0xFF));
                                    byteBuffer.put((byte) (val & 0xFF));
                                } else {
                                    byteBuffer.putFloat((((val >> 16) & 0xFF) - ObjectDetector.IMAGE_MEAN) / ObjectDetector.IMAGE_STD);
                                    byteBuffer.putFloat((((val >> 8) & 0xFF) - ObjectDetector.IMAGE_MEAN) / ObjectDetector.IMAGE_STD);
                                    byteBuffer.putFloat(((val  & 0xFF) - ObjectDetector.IMAGE_MEAN) / ObjectDetector.IMAGE_STD);
                                }
                            }
                        }

                        // The output map's keys are output tensor indices; TFLite writes each
                        // output into the array stored under its index.
                        _backend.runForMultipleInputsOutputs(new Object[]{byteBuffer}, (Map<Integer, Object>) output.data);
                        break;
                    // The output buffer is rewound so TFLite writes from its start on every call.
                    case IMAGE_CLASSIFICATION:
                        ((org.tensorflow.lite.Interpreter) backend.value).run(((TensorImage) input.data).getBuffer(), ((TensorBuffer) output.data).getBuffer().rewind());
                        break;
                    default: break;
                }
                break;
            case PT_MOBILE:
                runTorch(input,output);
                break;
            default: break;
        }
    }


    /**
     * Returns null for any non-TFLite model, so only TFLite callers can rely on it.
     */
    public Tensor getInputTensor(int index) {
        Tensor t = null;
        switch (model.getMetadata().getType()) {
            case TFLITE:
                t = ((org.tensorflow.lite.Interpreter) backend.value).getInputTensor(index);
                break;
            default: break;
        }
        return t;
    }

    /**
     * Like getInputTensor, null unless the model is TFLite.
     */
    public Tensor getOutputTensor(int index) {
        Tensor t = null;
        switch (model.getMetadata().getType()) {
            case TFLITE:
                t = ((org.tensorflow.lite.Interpreter) backend.value).getOutputTensor(index);
                break;
            default: break;
        }
        return t;
    }

    public Model.ModelType getModelType() {
        return model.getMetadata().getType();
    }

    public boolean isQuantized() {
        return model.getMetadata().isQuantized();
    }

    /**
     * backend.value is closed unconditionally, so this relies on the constructor having set
     * backend.
     */
    @Override
    public void close() throws Exception {
        backend.value.close();
        // The delegate is closed through an AutoCloseable cast, so it must implement that
        // interface.
        if (optionsHolder != null) {
            ((AutoCloseable) optionsHolder.delegate).close();
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - -
    // Pytorch Library And Actual Implementation

    public final void runTorch(TensorContainer<org.pytorch.Tensor> input, TensorContainer<TensorBuffer> output) throws NGLiteException {

        // backend must hold a TorchModuleBox, which the constructor sets for PT_MOBILE.
        TorchModuleBox box = (TorchModuleBox) backend.value;

        Object data = input.data;

        // A TensorBuffer input runs as a Tensor of its floats in its own shape, e.g. [224, 224, 3]
        // after the pipeline.
        org.pytorch.Tensor iTensor = data instanceof TensorBuffer
                ? org.pytorch.Tensor.fromBlob(((TensorBuffer) data).getFloatArray(),
                        Arrays.stream(((TensorBuffer) data).getShape()).asLongStream().toArray())
                : (org.pytorch.Tensor) data;

        // The input is wrapped as an IValue, and the forward result must itself be a tensor.
        org.pytorch.Tensor result = box.module.forward(IValue.from(iTensor)).toTensor();

        long[] vShape = result.shape();

        // The TFLite data type is mapped from the PyTorch dtype, though the values below are
        // always read as floats.
        DataType t = BitmapConverter.toDataType(result.dtype());

        // createFixedSize takes int dimensions, so each long dimension is narrowed; the output
        // shape comes from the result, not from the container's existing buffer.
        TensorBuffer buffer = TensorBuffer.createFixedSize(Arrays.stream(vShape).mapToInt(i -> (int) i).toArray(),t);

        buffer.loadArray(result.getDataAsFloatArray());

        output.loadTensorBuffer(buffer);

    }

    /**
     * Generic wrapper that lets either backend sit in one field; it is used raw here, so callers
     * cast value themselves.
     */
    public static class Holder<T extends AutoCloseable> {

        public final T value;

        public Holder(T value) {
            this.value = value;
        }
    }

}
