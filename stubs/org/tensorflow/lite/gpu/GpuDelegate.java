/*
 * Stand-in for TensorFlow Lite's GPU delegate: a GPU is a device, and none is here, so it only
 * takes its options and delegates nothing.
 */
package org.tensorflow.lite.gpu;

public class GpuDelegate implements AutoCloseable {

  /**
   * Options are ignored and no native GPU delegate is created, unlike TensorFlow Lite's class.
   */
  public GpuDelegate(Options options) {
  }

  @Override
  public void close() {
  }

  public static final class Options {
  }
}
