/*
 * A sequential processor whose builder accepts only TensorOperator steps. The steps run one after
 * another in the order they were added, each receiving the previous one's result.
 */
package app.vision.image.op;

import org.tensorflow.lite.support.common.SequentialProcessor;

public class OperatorPipeline<T> extends SequentialProcessor<T> {
  /**
   * Private, so instances come only from Builder.build.
   */
  private OperatorPipeline(Builder<T> builder) {
    super(builder);
  }

  public static class Builder<T> extends SequentialProcessor.Builder<T> {
    public Builder<T> addOperator(TensorOperator<T> operator) {
      super.add(operator);
      return this;
    }

    @Override
    public OperatorPipeline<T> build() {
      return new OperatorPipeline<>(this);
    }
  }
}
