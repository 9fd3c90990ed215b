/*
 * Runs a TFLite object detector on a bitmap and turns its four outputs into located, labelled
 * recognitions. The Builder sizes a direct input ByteBuffer from the model's input shape and
 * quantization and prepares a map of output arrays keyed by output index. recognizeImage loads the
 * bitmap, lets Interpreter.run pack the pixels and fill that map, then reads boxes, classes,
 * scores and the detection count from it, multiplying each box value by inputSize. A separate
 * static helper ranks a label-to-probability map.
 */
package org.raltano.nglite.func;

import app.vision.TensorHolder;
import app.error.UnsupportedDelegateException;
import app.predict.Predictor;
import app.vision.image.TensorContainer;
import app.vision.image.op.OperatorPipeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Vector;

import org.raltano.nglite.Interpreter;
import org.raltano.nglite.exception.NGLiteException;
import org.raltano.nglite.model.Model;
import org.raltano.nglite.util.Logger;
import org.tensorflow.lite.support.common.FileUtil;

public class ObjectDetector<U extends TensorContainer,V extends TensorContainer> extends Predictor {

    public static final Logger LOGGER = new Logger();

    /**
     * Number of detection slots; the builder's output arrays and the result loop are both sized by
     * it.
     */
    public static final int NUM_DETECTIONS = 10;
    /**
     * Interpreter.run uses these two to scale each channel of float input.
     */
    public static final float IMAGE_MEAN = 128.0f;
    public static final float IMAGE_STD = 128.0f;
    public static final int NUM_THREADS = 4;
    public boolean isModelQuantized;

    /**
     * Box scale factor; the builder sets it to the smaller of the input width and height.
     */
    public int inputSize = 300;

    /**
     * Replaced by the constructor's list.
     */
    public List<String> labels = new Vector<>();

    public U inputBuffer;
    public V outputBuffer;

    public OperatorPipeline<V> probabilityProcessor;

    public ObjectDetector(Interpreter interpreter,
                           U inputBuffer,
                           V outputBuffer,
                           OperatorPipeline<V> probabilityProcessor,
                           List<String> labels,
                           int size,
                           boolean quantized) {
        this.interpreter = interpreter;
        this.inputSize = size;
        this.inputBuffer = inputBuffer;
        this.outputBuffer = outputBuffer;
        this.labels = labels;
        this.probabilityProcessor = probabilityProcessor;
        isModelQuantized = quantized;
    }

    /**
     * Returns at most NUM_DETECTIONS recognitions in the model's output order, not sorted by
     * score.
     */
    public List<Recognition> recognizeImage(Bitmap bitmap) throws NGLiteException {


        Trace.beginSection("recognizeImage");

        Trace.beginSection("preprocessBitmap");


        // Only the bitmap is loaded here; pixel packing happens inside Interpreter.run.
        inputBuffer.loadBitmap(bitmap);

        Trace.endSection();

        Trace.beginSection("run");

        // run rewinds and fills the input buffer, then writes into the arrays held in
        // outputBuffer's map.
        interpreter.run(inputBuffer,outputBuffer);

        Trace.endSection();

        Map<Integer, Object> outputMap = (Map<Integer, Object>) outputBuffer.data;

        // Keys follow the builder's map: 0 boxes [1][N][4], 1 classes, 2 scores, 3 count.
        float[][][] outputLocations = (float[][][]) outputMap.get(0);
        float[][] outputClasses = (float[][]) outputMap.get(1);
        float[][] outputScores = (float[][]) outputMap.get(2);
        float[] numDetections = (float[]) outputMap.get(3);

        final ArrayList<Recognition> recognitions = new ArrayList<>(NUM_DETECTIONS);
        for (int i = 0; i < NUM_DETECTIONS; ++i) {
            // Index 1 becomes left, 0 top, 3 right and 2 bottom, each scaled by inputSize; e.g.
            // 0.25 at 300 gives 75.
            final RectF detection =
                    new RectF(
                            outputLocations[0][i][1] * inputSize,
                            outputLocations[0][i][0] * inputSize,
                            outputLocations[0][i][3] * inputSize,
                            outputLocations[0][i][2] * inputSize);
            // label entries are one ahead of the class indices
            int labelOffset = 1;
            // Stop at the reported count, e.g. 3.0 keeps indices 0 to 2. The loop never goes past
            // NUM_DETECTIONS, even if the count is larger.
            if (i > numDetections[0] - 1) {
                break;
            }
            // Class 0.0 maps to labels.get(1); the float class is truncated toward zero before the
            // offset.
            recognitions.add(
                    new Recognition(
                            "" + i,
                            labels.get((int) outputClasses[0][i] + labelOffset),
                            outputScores[0][i],
                            detection));
        }
        Trace.endSection(); // "recognizeImage"
        return recognitions;
    }

    /**
     * Puts every entry into a queue ordered by descending confidence and returns the first topK
     * polls, e.g. topK 3 over 5 labels gives the top three. topK must be at least 1, since
     * PriorityQueue rejects a smaller capacity.
     */
    public static List<Recognition> getTopKProbability(Map<String, Float> labelProb,int topK) {

        // Same ordering as ConfidenceComparator: descending confidence.
        Comparator<Recognition> com = new Comparator<Recognition>() {
            @Override
            public int compare(Recognition o1, Recognition o2) {
                return Float.compare(o2.getConfidence(), o1.getConfidence());
            }
        };

        PriorityQueue<Recognition> pq =
                new PriorityQueue<>(
                        topK,
                        com);

        for (Map.Entry<String, Float> entry : labelProb.entrySet()) {
            pq.add(new Recognition("" + entry.getKey(), entry.getKey(), entry.getValue(), null));
        }

        final ArrayList<Recognition> recognitions = new ArrayList<>();
        int recognitionsSize = Math.min(pq.size(), topK);
        for (int i = 0; i < recognitionsSize; ++i) {
            recognitions.add(pq.poll());
        }

        return recognitions;
    }

    public static class Builder {
        public static ObjectDetector generateTFLiteObjectDetector(@NonNull Context context, @NonNull String modelPath, @NonNull String labelPath, @NonNull boolean isQuantized)
                throws NGLiteException, IOException {

            Model model = Model.Builder.generateTFLiteModel(context, modelPath, Model.Func.OBJECT_DETECTION, isQuantized);

            // The GPU holder is optional; on failure options stays null, which the Interpreter
            // accepts.
            TensorHolder options = null;
            try {
                options = TensorHolder.Factory.createGpuHolder();
            } catch (UnsupportedDelegateException e) {
                e.printStackTrace();
                LOGGER.w("NGLite Warning: GPU is not supported by the current version of TensorFlow Lite.");
            }

            org.raltano.nglite.Interpreter interpreter = new org.raltano.nglite.Interpreter(model,options);

            int batchSize = 1;

            // The input shape is [1, height, width, channels].
            int[] inputShape = interpreter.getInputTensor(0).shape();
            int sizeY = inputShape[1];
            int sizeX = inputShape[2];
            int channel = 3;

            // e.g. 300 for a 300x300 input.
            int imageSize = Math.min(sizeX,sizeY);

            // e.g. 300*1*300*3 = 270,000 values, so 270,000 bytes quantized or 1,080,000 bytes as
            // floats.
            int numValues = sizeX * batchSize * sizeY * channel;
            int bytesPerValue;

            if (isQuantized) {
                bytesPerValue = 1;
            } else {
                bytesPerValue = 4;
            }

            // A direct buffer in native byte order, the form TFLite reads input ByteBuffers in.
            ByteBuffer buf = ByteBuffer.allocateDirect(numValues * bytesPerValue);

            buf.order(ByteOrder.nativeOrder());

            TensorContainer<ByteBuffer> imgContainer = new TensorContainer(buf);

            // These arrays must match the model's output tensor shapes for TFLite to fill them.
            float[][][] outputLocations = new float[1][NUM_DETECTIONS][4];
            float[][] outputClasses = new float[1][NUM_DETECTIONS];
            float[][] outputScores = new float[1][NUM_DETECTIONS];
            float[] numDetections = new float[1];

           // Keys are output tensor indices for runForMultipleInputsOutputs.
           Map<Integer, Object> outputMap = new HashMap<>();
            outputMap.put(0, outputLocations);
            outputMap.put(1, outputClasses);
            outputMap.put(2, outputScores);
            outputMap.put(3, numDetections);

            TensorContainer<Map<Integer,Object>> outputContainer = new TensorContainer<>(outputMap);

            OperatorPipeline probabilityPP = TensorHolder.Factory.createNormalizer();

            // recognizeImage reads these with a class offset of 1.
            List<String> labels = FileUtil.loadLabels(context, labelPath);

            // imageSize becomes inputSize, the factor that scales every box.
            return new ObjectDetector(interpreter, imgContainer, outputContainer, probabilityPP, labels, imageSize, isQuantized);
        }
    }
}
