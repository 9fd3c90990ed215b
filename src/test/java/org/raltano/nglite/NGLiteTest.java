/*
 * Runs each builder end to end on the models that TestModels writes and asserts on the returned
 * Recognition lists. Every model scores the mean colour, so a solid bitmap's colour predicts the
 * top title. The detector tests also pin exact scores and a box computed from the constant
 * weights. Further tests cover the top-k helper and interpreters that have been closed.
 */
package org.raltano.nglite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltano.nglite.func.ImageClassifier;
import org.raltano.nglite.func.ObjectDetector;
import org.raltano.nglite.func.Recognition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's jobs, through its builders, on the small models that TestModels writes. */
@RunWith(RobolectricTestRunner.class)
public class NGLiteTest {

  /**
   * One Robolectric application context is shared by all tests; every builder reads its assets
   * through it.
   */
  final Context context = RuntimeEnvironment.getApplication();

  static Bitmap solid(int color, int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  /** Three results, the colour of the image first, highest confidence first. */
  static void assertRanked(String first, List<Recognition> results) {
    // Only the first entry's title and a confidence above 0.5 are pinned; for the rest, just the
    // ordering of the last two is checked.
    assertEquals(3, results.size());
    assertEquals(first, results.get(0).getTitle());
    assertTrue(results.get(0).getConfidence() > 0.5f);
    assertTrue(results.get(1).getConfidence() >= results.get(2).getConfidence());
  }

  @Test
  public void tfliteClassification() throws Exception {
    ImageClassifier classifier = ImageClassifier.Builder.generateTFLiteImageClassifier(
        context, "classifier.tflite", "labels.txt", false);

    // The classifier reads 224 by 224, and a solid colour has the same mean after any crop or
    // scale, so the 320 by 240 input tests only that fitting the size does not change the answer.
    assertRanked("green", classifier.recognizeImage(solid(Color.GREEN, 320, 240)));
  }

  @Test
  public void pytorchClassificationFromATensorDropsTheFirstLabelOnce() throws Exception {
    // Two classifiers are built from the same assets, and the first is used twice, so dropping the
    // background label must happen once per build and not on every recognizeImage call.
    ImageClassifier classifier = ImageClassifier.Builder.generatePTMobileImageClassifierByTensor(
        context, "classifier_tensor.pt", "labels_after_one.txt", false);
    ImageClassifier second = ImageClassifier.Builder.generatePTMobileImageClassifierByTensor(
        context, "classifier_tensor.pt", "labels_after_one.txt", false);

    assertRanked("red", classifier.recognizeImage(solid(Color.RED, 256, 256)));
    assertRanked("blue", classifier.recognizeImage(solid(Color.BLUE, 256, 256)));
    // After two calls the labels list is still three entries long, with background removed only
    // once.
    assertEquals(List.of("red", "green", "blue"), classifier.labels);
    assertRanked("green", second.recognizeImage(solid(Color.GREEN, 256, 256)));
  }

  @Test
  public void pytorchClassificationFromATensorBuffer() throws Exception {
    ImageClassifier classifier =
        ImageClassifier.Builder.generatePTMobileImageClassifierByTensorBuffer(
            context, "classifier_buffer.pt", "labels_after_one.txt", false);

    assertRanked("blue", classifier.recognizeImage(solid(Color.BLUE, 300, 200)));
  }

  @Test
  public void floatDetection() throws Exception {
    ObjectDetector detector = ObjectDetector.Builder.generateTFLiteObjectDetector(
        context, "detector.tflite", "labels_after_one.txt", false);

    List<Recognition> found = detector.recognizeImage(solid(Color.RED, 300, 300));

    // Detections come back in the model's order, not sorted by score. Detection 0 has class 0,
    // which maps to the second label line, red. Its score is 0.5 times a mean red near 1, plus
    // 0.5, so about 1.
    assertEquals(3, found.size());
    assertEquals("red", found.get(0).getTitle());
    assertEquals(1f, found.get(0).getConfidence(), 0.01f);
    // Detection 1 has class 1, which is green. Its score is 0.5 times a mean green of -1, plus
    // 0.5, so 0. Its box is scaled by 300 into RectF(left, top, right, bottom): 0.22 * 300 = 66,
    // 0.12 * 300 = 36, 0.62 * 300 = 186, 0.52 * 300 = 156.
    assertEquals("green", found.get(1).getTitle());
    assertEquals(0f, found.get(1).getConfidence(), 0.01f);
    // The model's box 1 is top 0.12, left 0.22, bottom 0.52, right 0.62.
    assertEquals(new RectF(66, 36, 186, 156), found.get(1).getLocation());
    // Input height 200 and width 300.
    ObjectDetector wide = ObjectDetector.Builder.generateTFLiteObjectDetector(
        context, "detector_wide.tflite", "labels_after_one.txt", false);
    // The image is 300 wide and 200 high, matching the wide model's input, so the detector has to
    // take its height and width from the model rather than assume a square input.
    List<Recognition> wideFound = wide.recognizeImage(solid(Color.RED, 300, 200));
    assertEquals("red", wideFound.get(0).getTitle());
  }

  @Test
  public void quantizedDetection() throws Exception {
    ObjectDetector detector = ObjectDetector.Builder.generateTFLiteObjectDetector(
        context, "detector_quant.tflite", "labels_after_one.txt", true);

    // A larger image is read from its top-left 300 by 300.
    List<Recognition> found = detector.recognizeImage(solid(Color.BLUE, 320, 320));

    // Quantized scores are mean / 255 with no bias. Blue at 255 gives detection 2 a score of 1,
    // and red at 0 gives detection 0 a score of 0; the list keeps the model's order.
    assertEquals("blue", found.get(2).getTitle());
    assertEquals(1f, found.get(2).getConfidence(), 0.01f);
    assertEquals(0f, found.get(0).getConfidence(), 0.01f);
  }

  @Test
  public void topKProbability() {
    // The three entries are sorted by descending confidence and cut to k = 2, leaving dog at 0.7
    // and cat at 0.2.
    List<Recognition> top = ObjectDetector.getTopKProbability(
        Map.of("cat", 0.2f, "dog", 0.7f, "car", 0.1f), 2);

    assertEquals(2, top.size());
    assertEquals("dog", top.get(0).getTitle());
    assertEquals("cat", top.get(1).getTitle());
    // A k larger than the map returns every entry, not k entries.
    assertEquals(1, ObjectDetector.getTopKProbability(Map.of("cat", 0.2f), 3).size());
  }

  @Test
  public void closedInterpretersRunNoMore() throws Exception {
    ImageClassifier tflite = ImageClassifier.Builder.generateTFLiteImageClassifier(
        context, "classifier.tflite", "labels.txt", false);
    ImageClassifier torch = ImageClassifier.Builder.generatePTMobileImageClassifierByTensor(
        context, "classifier_tensor.pt", "labels_after_one.txt", false);

    // Each interpreter is closed directly, without going through the classifier; any exception on
    // the next run passes the test.
    tflite.interpreter.close();
    torch.interpreter.close();

    assertThrows(Exception.class, () -> tflite.recognizeImage(solid(Color.RED, 224, 224)));
    assertThrows(Exception.class, () -> torch.recognizeImage(solid(Color.RED, 224, 224)));
  }
}
