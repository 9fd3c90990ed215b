/*
 * Wraps a delegate object of any type in an immutable holder and offers two factories. One checks
 * that the TensorFlow Lite delegate class can be loaded and then wraps a GPU delegate with default
 * options. The other builds a one-step normalization pipeline.
 */
package app.vision;

import app.error.UnsupportedDelegateException;
import app.vision.image.TensorContainer;
import app.vision.image.op.NormalizeOperator;
import app.vision.image.op.OperatorPipeline;

import org.tensorflow.lite.gpu.GpuDelegate;

public class TensorHolder<T> {

  public static class Factory{
    public static TensorHolder createGpuHolder() throws UnsupportedDelegateException {
      try {
        // Probing by name turns a missing delegate class into an UnsupportedDelegateException
        // before GpuDelegate is touched.
        Class.forName("org.tensorflow.lite.Delegate");
      } catch (ClassNotFoundException e) {
        throw new UnsupportedDelegateException("TensorFlow Lite Delegate is not found. "
                + "The current version"
                + "of TensorFlow Lite is not good.");
      }
      GpuDelegate.Options gpu_options = new GpuDelegate.Options();
      GpuDelegate gpuDelegate = new GpuDelegate(gpu_options);
      return new TensorHolder(gpuDelegate);
    }

    /**
     * Mean 0 and stddev 1 make NormalizeOperator an identity step, so this pipeline hands each
     * container back unchanged.
     */
    public static<T extends TensorContainer> OperatorPipeline<T> createNormalizer() {
      return new OperatorPipeline.Builder<T>()
                 .addOperator(new NormalizeOperator<T>(0.0f, 1.0f))
                 .build();
    }
  }



  public final T delegate;

  public TensorHolder(T delegate) {
    this.delegate = delegate;
  }



}
