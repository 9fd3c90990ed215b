/*
 * Builds each bundled classifier and the detector from the test assets, runs them on one image
 * read from disk, and prints every result. Nothing is asserted; the output is for reading.
 */
package org.raltano.nglite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltano.nglite.func.ImageClassifier;
import org.raltano.nglite.func.ObjectDetector;
import org.raltano.nglite.func.Recognition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, which no plain test run starts: prints the top classes of each bundled
 * classifier and the boxes that the detector finds in the image file named by -Dimage.
 * mvn test -Dtest=Example -Dimage=photo.png
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // decodeFile gives null for a path it cannot decode, so the check below reports the path
    // instead of letting a null bitmap reach the models.
    Bitmap photo = BitmapFactory.decodeFile(System.getProperty("image"));
    if (photo == null) {
      throw new IllegalArgumentException("No image in " + System.getProperty("image"));
    }
    // The detector reads a 300 by 300 image; the classifiers crop and scale any size.
    Bitmap image = Bitmap.createScaledBitmap(photo, 300, 300, true);

    // Each builder loads its model and labels from the assets on every call, so four models are
    // loaded here, one after another.
    print("TFLite classifier", ImageClassifier.Builder.generateTFLiteImageClassifier(
        context, "classifier.tflite", "labels.txt", false).recognizeImage(image));
    // The PyTorch classifiers and the detector take labels_after_one.txt, whose extra first line
    // is not used as a class, as NGLiteTest checks.
    print("PyTorch classifier, Tensor input",
        ImageClassifier.Builder.generatePTMobileImageClassifierByTensor(
            context, "classifier_tensor.pt", "labels_after_one.txt", false).recognizeImage(image));
    print("PyTorch classifier, TensorBuffer input",
        ImageClassifier.Builder.generatePTMobileImageClassifierByTensorBuffer(
            context, "classifier_buffer.pt", "labels_after_one.txt", false).recognizeImage(image));
    print("TFLite detector", ObjectDetector.Builder.generateTFLiteObjectDetector(
        context, "detector.tflite", "labels_after_one.txt", false).recognizeImage(image));
  }

  static void print(String model, List<Recognition> results) {
    System.out.println(model + ":");
    for (Recognition result : results) {
      // The title is left-aligned in six characters and the confidence is printed with three
      // decimals. The box is printed only when the location is not null, which NGLiteTest shows to
      // be the detector's case.
      System.out.printf("  %-6s %.3f%s%n", result.getTitle(), result.getConfidence(),
          result.getLocation() == null ? "" : " at " + result.getLocation().toShortString());
    }
  }
}
