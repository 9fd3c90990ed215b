/*
 * Classifies a bitmap with a TFLite or PyTorch Mobile model and returns the three most confident
 * labels. recognizeImage loads the bitmap into the input container and prepares its data by type:
 * a crop, resize and normalize pipeline for a TensorImage or TensorBuffer, a 224x224
 * torchvision-normalized float tensor for a PyTorch Tensor, or a hand-packed 300x300 float layout
 * for a ByteBuffer. It then runs the Interpreter, passes the output through the normalizer
 * pipeline into a label-to-probability map and ranks it. The Builder's three factories assemble
 * the interpreter, containers, normalizer and labels for each backend and input form.
 */
package org.raltano.nglite.func;

import app.vision.TensorHolder;
import app.error.UnsupportedDelegateException;
import app.predict.ConfidenceComparator;
import app.predict.Predictor;
import app.vision.image.TensorContainer;
import app.vision.image.op.CropOrPadOperator;
import app.vision.image.op.NormalizeOperator;
import app.vision.image.op.OperatorPipeline;
import app.vision.image.op.ResizeOperator;
import app.vision.image.op.RotateOperator;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.os.Trace;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.raltano.nglite.Interpreter;
import org.raltano.nglite.exception.NGLiteException;
import org.raltano.nglite.model.Model;
import org.raltano.nglite.util.Logger;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.common.FileUtil;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.TensorLabel;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class ImageClassifier<U extends TensorContainer,V extends TensorContainer> extends Predictor {

    public static final Logger LOGGER = new Logger();

    /**
     * Model input width and height; the TFLite builder reads them from the input shape, and the
     * PyTorch builders fix both at 224.
     */
    public int inputSizeX;
    public int inputSizeY;

    /**
     * Reused across calls: each recognizeImage loads a new bitmap into the same containers.
     */
    public U inputBuffer;
    public V outputBuffer;

    /**
     * Mutable list shared with the caller; the PT_MOBILE path removes its first entry in place.
     */
    public List<String> labels;

    /**
     * Applied to the output container before labelling; the data of its result must be a
     * TensorBuffer.
     */
    public OperatorPipeline<V> probabilityProcessor;

    public ImageClassifier(Interpreter interpreter,
                            U inputBuffer,
                            V outputBuffer,
                            OperatorPipeline<V> probabilityProcessor,
                            List<String> labels,
                            int sizeX, int sizeY) {
        this.interpreter = interpreter;
        this.inputSizeX = sizeX;
        this.inputSizeY = sizeY;
        this.inputBuffer = inputBuffer;
        this.outputBuffer = outputBuffer;
        this.labels = labels;
        this.probabilityProcessor = probabilityProcessor;
    }

    /**
     * Static, so the flag is shared by every instance built after it is set. Each PT_MOBILE
     * classifier takes it when built, then removes its first label once on recognition. The
     * PyTorch tensor builder sets it back to true.
     */
    public static boolean removeFirstLabel = true;
    /**
     * Returns the value it just stored.
     */
    public static boolean setRemoveFirstLabel (boolean remove) {
        return (removeFirstLabel = remove);
    }
    /**
     * Copied at construction, so later changes to the static flag do not reach this instance.
     */
    public boolean firstLabelToRemove = removeFirstLabel;

    /**
     * Returns at most three recognitions, highest confidence first, and fewer only when there are
     * fewer labels.
     */
    public List<Recognition> recognizeImage(Bitmap bitmap) throws NGLiteException {

        // Outer trace section, closed after labelling; the load and inference sections nest inside
        // it.
        Trace.beginSection("recognizeImage");

        Trace.beginSection("loadImage");
        long startTime = SystemClock.uptimeMillis();
        inputBuffer.loadBitmap(bitmap);


        // Square side from the shorter edge, e.g. a 640x480 bitmap gives 480; only the pipeline
        // branch uses it.
        int cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());


        Object o = inputBuffer.data;

        if (o instanceof TensorImage || o instanceof TensorBuffer) {

            // Built anew on each call: crop or pad to the square, resize to the model input size
            // with nearest neighbour, rotate by 0 and normalize with 127.5 and 127.5.
            OperatorPipeline<U> preProcessor = new OperatorPipeline.Builder<U>()
                    .addOperator(new CropOrPadOperator<>(cropSize,cropSize))
                    .addOperator(new ResizeOperator<>(inputSizeX, inputSizeY, ResizeOperator.ResizeMethod.NEAREST_NEIGHBOR))
                    .addOperator(new RotateOperator<>(0))
                    .addOperator(new NormalizeOperator<>(127.5f, 127.5f))
                    .build();

            // the result is not stored back into inputBuffer
            preProcessor.process(inputBuffer);

        } else if (o instanceof Tensor) {

            // 1*3*224*224 = 150,528 floats, one image in channel-first layout.
            FloatBuffer floatBuffer = Tensor.allocateFloatBuffer(1 * 3 * 224 * 224);
            // Reads the 224x224 region at the bitmap's top-left and normalizes each channel with
            // the torchvision mean and std.
            TensorImageUtils.bitmapToFloatBuffer(
                    inputBuffer.bitmap,
                    0,
                    0,
                    224,
                    224,
                    TensorImageUtils.TORCHVISION_NORM_MEAN_RGB,
                    TensorImageUtils.TORCHVISION_NORM_STD_RGB,
                    floatBuffer,
                    0);
            // A new tensor over the filled buffer replaces the container's data on each call.
            inputBuffer.data = Tensor.fromBlob(floatBuffer, new long[]{1,3,224,224});

        } else if (o instanceof ByteBuffer) {

                // Fixed 300x300 float layout with three floats per pixel in RGB order, read from
                // the bitmap's top-left. The buffer needs 300*300*3*4 = 1,080,000 bytes.
                ByteBuffer byteBuffer = (ByteBuffer) o;

                float imageMean = 127.5F;
                float imageStd = 127.5F;

                int width = 300;
                int height = 300;

                int[] intValues = new int[width * height];

                // Walks intValues in row order, matching the row stride of width given to
                // getPixels.
                int pixel = 0;

                Bitmap inputBitmap = inputBuffer.bitmap;

                // Where the bitmap is under 300 pixels in either direction, the remaining ints
                // stay 0 and pack as (0 - 127.5) / 127.5 = -1.0.
                inputBitmap.getPixels(intValues, 0, width, 0, 0, Math.min(width, inputBitmap.getWidth()), Math.min(height, inputBitmap.getHeight()));

                // Rewinding makes each call overwrite from position 0.
                byteBuffer.rewind();

                for (int i = 0; i < height; ++i) {
                    for (int j = 0; j < width; ++j) {
                        final int val = intValues[pixel++];
                        byteBuffer.putFloat((((val >> 16) & 0xFF) - imageMean) / imageStd);
                        byteBuffer.putFloat((((val >> 8) & 0xFF) - imageMean) / imageStd);
                        byteBuffer.putFloat(((val  & 0xFF) - imageMean) / imageStd);
                    }
                }
            }

        long endTime = SystemClock.uptimeMillis();
        Trace.endSection();
        LOGGER.v("Timecost to load the image: " + (endTime - startTime));

        Trace.beginSection("runInference");
        startTime = SystemClock.uptimeMillis();
        // A PyTorch Tensor input goes through runTorch; TFLite classification expects a
        // TensorImage input and a TensorBuffer output.
        interpreter.run(inputBuffer, outputBuffer);
        endTime = SystemClock.uptimeMillis();
        Trace.endSection();
        LOGGER.v("Timecost to run model inference: " + (endTime - startTime));

        // For PT_MOBILE the first label is removed only on the first call; clearing the flag stops
        // a removal on every later call. labels is the list passed to the constructor, so the
        // removal changes it too.
        if (interpreter.getModelType() == Model.ModelType.PT_MOBILE && firstLabelToRemove) {
            // Order matters: the label list must be trimmed before TensorLabel pairs it with the
            // output values.
            labels.remove(0);
            firstLabelToRemove = false;
        }

        // Gets the map of label and probability.
        Map<String, Float> labeledProbability =
                new TensorLabel(labels, (TensorBuffer) probabilityProcessor.process(outputBuffer).data)
                        .getMapWithFloatValue();
        Trace.endSection();

        // Number of top labels returned.
        int topK = 3;


        Comparator<Recognition> com = new ConfidenceComparator();

        // topK is only the initial capacity; the queue holds every label and poll yields the
        // highest confidence first.
        PriorityQueue<Recognition> pq =
                new PriorityQueue<>(
                        topK,
                        com);

        for (final Map.Entry<String, Float> entry : labeledProbability.entrySet()) {
            // The label serves as both id and title, and classification has no location.
            pq.add(new Recognition("" + entry.getKey(), entry.getKey(), entry.getValue(), null));
        }

        final ArrayList<Recognition> recognitions = new ArrayList<>();
        // Taking the minimum avoids polling an empty queue when there are fewer than three labels.
        int recognitionsSize = Math.min(pq.size(), topK);
        for (int i = 0; i < recognitionsSize; ++i) {
            recognitions.add(pq.poll());
        }

        return recognitions;
    }



    public int getImageSizeX() {
        return inputSizeX;
    }

    public int getImageSizeY() {
        return inputSizeY;
    }

    @Keep
    public static class Builder {
        /**
         * The GPU holder is optional: on failure options stays null, and the Interpreter only
         * closes its delegate.
         */
        public static ImageClassifier generateTFLiteImageClassifier(@NonNull Context context,
                                                                    @NonNull String modelPath,
                                                                    @NonNull String labelPath,
                                                                    @NonNull boolean isQuantized)
                throws NGLiteException, IOException {

            // Loading the model can throw before any delegate or interpreter exists.
            Model model = Model.Builder.generateTFLiteModel(context,modelPath, Model.Func.IMAGE_CLASSIFICATION, isQuantized);

            TensorHolder options = null;

            try {
                options = TensorHolder.Factory.createGpuHolder();
            } catch (UnsupportedDelegateException e) {
                e.printStackTrace();
                LOGGER.w("NGLite Warning: GPU is not supported by the current version of TensorFlow Lite.");
            }

            org.raltano.nglite.Interpreter interpreter = new org.raltano.nglite.Interpreter(model,options);

            // The input shape is [1, height, width, channels], so index 1 is height and index 2 is
            // width.
            int[] inputShape = interpreter.getInputTensor(0).shape();
            int imageSizeY = inputShape[1];
            int imageSizeX = inputShape[2];

            // The input image takes the model's own input data type.
            DataType imageDataType = interpreter.getInputTensor(0).dataType();

            TensorImage inputBuffer = new TensorImage(imageDataType);

            TensorContainer<TensorImage> imgContainer = new TensorContainer<>(inputBuffer);

            int probabilityTensorIndex = 0;
            int[] probabilityShape = interpreter.getOutputTensor(probabilityTensorIndex).shape();
            // The probability buffer is FLOAT32 whatever the output tensor's type.
            DataType probabilityDataType = DataType.FLOAT32;

            TensorBuffer outputProbabilityBuffer = TensorBuffer.createFixedSize(probabilityShape, probabilityDataType);

            TensorContainer<TensorBuffer> outputBuffer = new TensorContainer<>(outputProbabilityBuffer);

            // Normalizer pipeline applied to the output after each inference.
            OperatorPipeline probabilityPP = TensorHolder.Factory.createNormalizer();

            // Labels in file order; TensorLabel pairs them with output values, so their count must
            // match the output length.
            List<String> labels = FileUtil.loadLabels(context, labelPath);

            return new ImageClassifier(interpreter, imgContainer, outputBuffer, probabilityPP, labels, imageSizeX, imageSizeY);
        }

        /**
         * Classifier whose input is a preallocated channel-first float tensor, refilled by
         * recognizeImage from the bitmap's top-left 224x224 pixels.
         */
        public static ImageClassifier generatePTMobileImageClassifierByTensor(@NonNull Context context,
                                                              @NonNull String modelPath,
                                                              @NonNull String labelPath,
                                                              @NonNull boolean isQuantized)
                throws NGLiteException, IOException {

            // Resetting the static flag first makes this classifier, and any built after it, drop
            // its first label once.
            ImageClassifier.setRemoveFirstLabel(true);

            Model model = Model.Builder.generatePTMobileModel(context,modelPath,Model.Func.IMAGE_CLASSIFICATION,isQuantized);

            TensorHolder options = null;

            // No GPU holder for PyTorch, so the interpreter closes no delegate.
            org.raltano.nglite.Interpreter interpreter = new org.raltano.nglite.Interpreter(model,options);

            // 150,528 floats for one 3x224x224 image.
            FloatBuffer floatBuffer = Tensor.allocateFloatBuffer(1 * 3 * 224 * 224);
            Tensor iTensor = Tensor.fromBlob(floatBuffer, new long[]{1,3,224,224});

            TensorContainer<Tensor> imgContainer = new TensorContainer<>(iTensor);



            // Zero-length placeholder; runTorch gives the output container a buffer sized from the
            // model's result.
            int[] probabilityShape = new int[]{0};
            DataType probabilityDataType = DataType.FLOAT32;

            TensorBuffer outputProbabilityBuffer = TensorBuffer.createFixedSize(probabilityShape, probabilityDataType);

            TensorContainer<TensorBuffer> outputBuffer = new TensorContainer<>(outputProbabilityBuffer);

            OperatorPipeline probabilityPP = TensorHolder.Factory.createNormalizer();

            List<String> labels = FileUtil.loadLabels(context, labelPath);

            return new ImageClassifier(interpreter, imgContainer, outputBuffer, probabilityPP, labels, 224, 224);
        }

        /**
         * Classifier whose input is a dynamic float TensorBuffer, so recognizeImage runs the crop,
         * resize and normalize pipeline; unlike the tensor variant it leaves the static flag
         * unchanged.
         */
        public static ImageClassifier generatePTMobileImageClassifierByTensorBuffer(@NonNull Context context,
                                                                              @NonNull String modelPath,
                                                                              @NonNull String labelPath,
                                                                              @NonNull boolean isQuantized)
                throws NGLiteException, IOException {

            Model model = Model.Builder.generatePTMobileModel(context,modelPath,Model.Func.IMAGE_CLASSIFICATION,isQuantized);

            TensorHolder options = null;

            org.raltano.nglite.Interpreter interpreter = new org.raltano.nglite.Interpreter(model,options);

            // Dynamic, so the buffer takes the shape of whatever is loaded into it.
            TensorBuffer iTensor =  TensorBuffer.createDynamic(DataType.FLOAT32);

            TensorContainer<TensorBuffer> imgContainer = new TensorContainer<>(iTensor);

            // Zero-length placeholder, replaced by runTorch as in the tensor variant.
            int[] probabilityShape = new int[]{0};
            DataType probabilityDataType = DataType.FLOAT32;

            TensorBuffer outputProbabilityBuffer = TensorBuffer.createFixedSize(probabilityShape, probabilityDataType);

            TensorContainer<TensorBuffer> outputBuffer = new TensorContainer<>(outputProbabilityBuffer);

            OperatorPipeline probabilityPP = TensorHolder.Factory.createNormalizer();

            List<String> labels = FileUtil.loadLabels(context, labelPath);

            return new ImageClassifier(interpreter, imgContainer, outputBuffer, probabilityPP, labels, 224, 224);

        }

    }
}
